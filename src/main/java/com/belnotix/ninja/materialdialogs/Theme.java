package com.belnotix.ninja.materialdialogs;

/**
 * Light or dark colour scheme choice for the dialogs.
 */
public enum Theme {

    LIGHT,
    DARK;

}
