/*
 * Gathers constants shared across the app: the GCM sender ID, a log tag, the keys for the
 * registration ID and message fields, a broadcast action name, and a 60,000 network timeout.
 */
package com.belnotix.ninja.constants;

public class AppConstants {

    //Constants used in GCM
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String TAG = "cashninjagcm";
    public static final String FIELD_REGISTRATION_ID = "registration_id";
    public static final String FIELD_MESSAGE = "msg";
    public static final String ACTION_ON_REGISTERED = "com.belnotix.ninja.gcm_client.ON_REGISTERED";

    //Constants used in network calls
    public static final int SERVER_TIMEOUT = 60*1000;
}
