package com.belnotix.ninja.utils;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Gives the body of a server reply to parse: the body itself when it is JSON, else null.
 */
public class ResponseHelper {

    public ResponseHelper(Context context) {
    }

    public String getJSON(String body) {
        try {
            new JSONTokener(body).nextValue();
            return body;
        } catch (JSONException e) {
            return null;
        }
    }
}
