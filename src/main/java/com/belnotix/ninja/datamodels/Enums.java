/*
 * Groups fixed value sets used by the data models; Offer holds one offerTypes value and one
 * offerStatuses value.
 */
package com.belnotix.ninja.datamodels;

public class Enums {
    public enum offerTypes {
        INSTALL, CLICK, SHARE, REGISTER, RETAIN, AD_FB, AD_G, LINK_OTHER_SCREEN
    }

    public enum offerStatuses {
        FRESH, PROCESSING, COMPLETED, INVALID
    }

    public enum quizAnswers {
        A, B, C, D, NONE
    }

    public enum dailyCreditTypes {
        TAKEN, RUNNING, NOT_TAKEN
    }
}
