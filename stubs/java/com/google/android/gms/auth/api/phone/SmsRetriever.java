// Stand-in for Play services' SmsRetriever (needs Google Play services, which this host lacks):
// starting it succeeds; the SMS itself arrives as the SMS_RETRIEVED broadcast, sent as Play services would.
package com.google.android.gms.auth.api.phone;

import android.app.Activity;

public class SmsRetriever {
    public static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
    public static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";

    public static SmsRetrieverClient getClient(Activity activity) {
        return new SmsRetrieverClient();
    }

    public static class SmsRetrieverClient {
        private boolean started;

        public boolean startSmsRetriever() {
            started = true;
            return started;
        }
    }
}
