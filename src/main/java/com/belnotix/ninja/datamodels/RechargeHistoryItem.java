/*
 * Plain data holder for one history row, filled through its setters and read back through its
 * getters; it does no checks, so any field may still be null, and the amount is zero until it is
 * set.
 */
package com.belnotix.ninja.datamodels;

/**
 * One row of the recharge or wallet history.
 */
public class RechargeHistoryItem {

    private float amount;
    private String date, id, mobile, status;

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
