package com.belnotix.ninja;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.phone.SmsRetriever;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the SMS Retriever broadcast and passes the message's 4-digit code to
 * VerifyMobileActivity as the "sms" broadcast (extra "code").
 */
public class SmsRetrievedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
        if (message == null) {
            return;
        }
        // first run of exactly 4 digits
        Matcher matcher = Pattern.compile("(?<!\\d)\\d{4}(?!\\d)").matcher(message);
        if (matcher.find()) {
            context.sendBroadcast(new Intent("sms").putExtra("code", matcher.group()));
        }
    }
}
