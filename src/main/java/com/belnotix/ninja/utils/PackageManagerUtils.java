/*
 * Wraps the package manager for two questions: whether one package is installed, and which
 * packages are installed at all.
 */
package com.belnotix.ninja.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Questions about the apps installed on the device.
 */
public class PackageManagerUtils {

    private final PackageManager packageManager;

    public PackageManagerUtils(Context context) {
        packageManager = context.getPackageManager();
    }

    public boolean isAppInstalled(String packageName) {
        try {
            // Only the exception matters; the returned info is thrown away.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Joins the installed package names with commas and no trailing comma, e.g. "a.b,c.d". It
     * gives an empty string when the list is empty.
     */
    public String getAllAppsInstalled() {
        StringBuilder apps = new StringBuilder();
        for (ApplicationInfo info : packageManager.getInstalledApplications(0)) {
            if (apps.length() > 0) {
                apps.append(",");
            }
            apps.append(info.packageName);
        }
        return apps.toString();
    }
}
