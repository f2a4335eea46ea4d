/*
 * Names three action kinds: positive, neutral and negative.
 */
package com.belnotix.ninja.materialdialogs;

public enum DialogAction {
    POSITIVE,
    NEUTRAL,
    NEGATIVE;

}
