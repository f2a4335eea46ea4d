package com.belnotix.ninja.datamodels;

/**
 * One daily credit row, as DailyCreditsListAdapter shows it.
 */
public class DailyCredit {

    private String duration;
    private Enums.dailyCreditTypes status;
    private String value;

    public String getDuration() {
        return duration;
    }

    public Enums.dailyCreditTypes getStatus() {
        return status;
    }

    public String getValue() {
        return value;
    }
}
