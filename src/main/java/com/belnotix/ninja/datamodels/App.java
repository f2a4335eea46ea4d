package com.belnotix.ninja.datamodels;

/**
 * An uninstalled app waiting to be reported: its package name and when it was removed.
 */
public class App {
    private String pkgName;
    private long timestamp;

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
