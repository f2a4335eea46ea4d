/*
 * Mutable holder for one offer's display text, reward value, image, link, type and status, with a
 * getter and setter for each field. Nothing is checked or derived; fields keep Java defaults
 * (null, 0, 0f) until set.
 */
package com.belnotix.ninja.datamodels;

import java.io.Serializable;

/**
 * Serializable so a whole instance can be written out; every field is a String, a String array, a
 * primitive or an enum, each of which Java can serialize.
 */
public class Offer implements Serializable{
    private String offerName;
    private String offerDescription;
    /**
     * Kept as text, not a number, so no arithmetic or range check applies to it in this class.
     */
    private String offerCount;
    private float offerValue;
    /**
     * Ordered steps; the getter and setter pass the same array reference, so a change made through
     * one side is seen by the other.
     */
    private String[] offerSteps;
    private String offerSubtext;
    private int offerId;


    private String offerImageUrl;
    private String offerExtraVal;
    private String offerLink;
    private String offerSuccess;

    private String offerDetailedDescription;
    /**
     * Type and status are null until set, and no order between status values is enforced here.
     */
    private Enums.offerTypes offerType;
    private Enums.offerStatuses offerStatus;


    public String getOfferCount() {
        return offerCount;
    }

    public void setOfferCount(String offerCount) {
        this.offerCount = offerCount;
    }

    public String getOfferDetailedDescription() {
        return offerDetailedDescription;
    }

    public void setOfferDetailedDescription(String offerDetailedDescription) {
        this.offerDetailedDescription = offerDetailedDescription;
    }

    public String[] getOfferSteps() {
        return offerSteps;
    }

    public void setOfferSteps(String[] offerSteps) {
        this.offerSteps = offerSteps;
    }

    public Enums.offerStatuses getOfferStatus() {
        return offerStatus;
    }

    public void setOfferStatus(Enums.offerStatuses offerStatus) {
        this.offerStatus = offerStatus;
    }

    public Enums.offerTypes getOfferType() {
        return offerType;
    }

    public void setOfferType(Enums.offerTypes offerType) {
        this.offerType = offerType;
    }

    public String getOfferName() {
        return offerName;
    }

    public void setOfferName(String offerName) {
        this.offerName = offerName;
    }

    public String getOfferSubtext() {
        return offerSubtext;
    }

    public void setOfferSubtext(String offerSubtext) {
        this.offerSubtext = offerSubtext;
    }

    public String getOfferDescription() {
        return offerDescription;
    }

    public void setOfferDescription(String offerDescription) {
        this.offerDescription = offerDescription;
    }

    public float getOfferValue() {
        return offerValue;
    }

    public void setOfferValue(float offerValue) {
        this.offerValue = offerValue;
    }

    public int getOfferId() {
        return offerId;
    }

    public void setOfferId(int offerId) {
        this.offerId = offerId;
    }

    public String getOfferImageUrl() {
        return offerImageUrl;
    }

    public void setOfferImageUrl(String offerImageUrl) {
        this.offerImageUrl = offerImageUrl;
    }

    public String getOfferExtraVal() {
        return offerExtraVal;
    }

    public void setOfferExtraVal(String offerExtraVal) {
        this.offerExtraVal = offerExtraVal;
    }

    public String getOfferLink() {
        return offerLink;
    }

    public void setOfferLink(String offerLink) {
        this.offerLink = offerLink;
    }

    public String getOfferSuccess() {
        return offerSuccess;
    }

    public void setOfferSuccess(String offerSuccess) {
        this.offerSuccess = offerSuccess;
    }

}
