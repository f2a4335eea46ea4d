/*
 * Three horizontal placement values: left, center and right.
 */
package com.belnotix.ninja.materialdialogs;

public enum Alignment {
    LEFT,
    CENTER,
    RIGHT;


}
