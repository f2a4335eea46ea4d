/*
 * Receives push messages on the IntentService worker thread and turns those meant for the
 * signed-in user into a stored wallet balance, a broadcast and optionally a notification.
 * onHandleIntent keeps only regular GCM messages, parses their message extra as JSON and hands it
 * to handleResponse, then releases the receiver's wake lock. handleResponse compares the payload
 * id with the stored id. When is_notif is true it builds a notification that opens
 * SplashScreenActivity with reward details, then saves and broadcasts the wallet value.
 * getBitmapFromUrl downloads the large icon synchronously on that same worker thread.
 */
package com.belnotix.ninja;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles incoming GCM messages and releases the wake lock held by
 * {@code GcmBroadcastReceiver} when done.
 */
public class GcmIntentService extends IntentService {

    public static final int NOTIFICATION_ID = 1;
    /**
     * Every notification is posted under this fixed id, so a newer one replaces the one still
     * shown.
     */
    private static final int NOTIF_ID = 4004;
    SharedPreferences sharedPreferences;
    private NotificationManager mNotificationManager;
    private Intent notificationIntent;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
            String messageType = gcm.getMessageType(intent);

            Log.i("GCM", "Received: " + extras.toString());

            if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
                // Only regular messages are handled; send errors and deleted messages are ignored.
                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    try {
                        // The payload travels as a JSON string in the message extra; a parse
                        // failure is printed and the wake lock is still released below.
                        String message = extras.getString("message");
                        try {
                            handleResponse(new JSONObject(message));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Release the wake lock provided by the WakefulBroadcastReceiver.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Updates the stored balance, broadcasts it and, if requested, posts a notification.
    private void handleResponse(JSONObject result) throws JSONException {
        try {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Payloads whose id differs from the stored user id are dropped without any change.
            if (result.getString("id").equals(sharedPreferences.getString("id", ""))) {
                if (result.getBoolean("is_notif")) {
                    mNotificationManager = (NotificationManager)
                            this.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationIntent = new Intent(this, SplashScreenActivity.class);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // wallet arrives as a string and is parsed to a float, so wallet 12.5 becomes
                    // 12.5f; a non-numeric value throws and is caught below, skipping both the
                    // notification and the balance update.
                    notificationIntent.putExtra("wallet_balance", Float.parseFloat(result.getString("wallet")));
                    notificationIntent.putExtra("congrats_title", result.getString("congrats_title"));
                    notificationIntent.putExtra("congrats_text", result.getString("congrats_text"));
                    // The stored amount_type is prefixed to added: amount_type $ and added 2.5
                    // give $2.5.
                    notificationIntent.putExtra("congrats_value", sharedPreferences.getString("amount_type", "") + result.getString("added"));
                    notificationIntent.putExtra("congrats_desc", result.getString("congrats_desc"));
                    notificationIntent.putExtra("congrats_image", result.getString("image"));
                    notificationIntent.putExtra("screen", result.getString("screen"));
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its
                    // extras are overwritten by the latest notification's values.
                    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
                    // The expanded view shows the full text, with the title and the stored
                    // username as summary; the collapsed view uses the same title and text.
                    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().
                            bigText(result.getString("text")).setBigContentTitle(result.getString("title")).setSummaryText(sharedPreferences.getString("username", ""));
                    mBuilder.setStyle(bigTextStyle);
                    mBuilder.setAutoCancel(true);
                    mBuilder.setSmallIcon(R.drawable.notif_icon);
                    mBuilder.setNumber(1);
                    mBuilder.setColor(Color.parseColor("#e30101"));
                    mBuilder.setContentText(result.getString("text"));
                    mBuilder.setContentTitle(result.getString("title"));
                    mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    mBuilder.setContentIntent(contentIntent);
                    // Blocks on the image download; a null bitmap from a failed download is passed
                    // on as is.
                    mBuilder.setLargeIcon(getBitmapFromUrl(result.getString("image")));
                    Notification notification = mBuilder.build();
                    mNotificationManager.notify(NOTIF_ID, notification);
                }
                // Runs whether or not a notification was built, but only if building it succeeded,
                // since any exception above jumps to the catch. commit writes synchronously before
                // the broadcast is sent.
                sharedPreferences.edit().putString("balance", result.getString("wallet")).commit();
                // Receivers registered for the wallet action get the balance as a float extra
                // named wallet_balance.
                sendBroadcast(new Intent("wallet").putExtra("wallet_balance", Float.parseFloat(result.getString("wallet"))));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Bitmap getBitmapFromUrl(String imageUrl) {
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // decodeStream returns null when the data is not a decodable image, and connection
            // errors return null through the catch below.
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return myBitmap;

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
