package com.belnotix.ninja;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * Runs the app as Android would under Robolectric: starts the stand-in server, launches the launcher
 * activity, follows each activity it starts, taps views and idles the main Looper while replies arrive.
 */
public class AppDriver {

    public final List<Activity> activities = new ArrayList<Activity>();

    public static StubServer server() {
        return StubServer.start();
    }

    /** Creates a user on the server and saves its credentials, as a past sign-in would have. */
    public static String signIn(String name, String email, String mobile, String countryCode) {
        String id = server().createUser(name, email, "secret", mobile, countryCode);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("email", email).putString("password", "secret").putString("id", id).commit();
        return id;
    }

    /** Delivers a system broadcast as Android does: to each manifest receiver whose filter matches it. */
    public static void deliver(Intent broadcast) {
        for (ResolveInfo receiver : RuntimeEnvironment.getApplication().getPackageManager().queryBroadcastReceivers(broadcast, 0)) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(broadcast).setClassName(receiver.activityInfo.packageName, receiver.activityInfo.name));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public Activity launch() {
        server();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashScreenActivity.class.getName());
        return start(launcher);
    }

    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            activities.add(activity);
            return settle(1500);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Idles the Looper for up to ms, following the activities the app starts; gives the top one. */
    public Activity settle(long ms) {
        long deadline = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                return start(next);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return top();
    }

    public Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing()) {
                return activities.get(i);
            }
        }
        return null;
    }

    /** The latest open activity of that type. */
    public <T extends Activity> T find(Class<T> type) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (type.isInstance(activities.get(i)) && !activities.get(i).isFinishing()) {
                return type.cast(activities.get(i));
            }
        }
        return null;
    }

    /** The view with that id in the topmost open activity that has one. */
    public View view(int id) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            View view = activities.get(i).isFinishing() ? null : activities.get(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        throw new AssertionError("no open screen has view " + id);
    }

    public Activity tap(int id) {
        view(id).performClick();
        return settle(1500);
    }

    public void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    /** Fills the open Register screen (country by name) and taps Register. */
    public void fillRegister(String country, String name, String email, String password, String mobile) {
        Spinner countries = (Spinner) view(R.id.signup_country);
        for (int i = 0; i < countries.getCount(); i++) {
            if (countries.getItemAtPosition(i).equals(country)) {
                countries.setSelection(i);
            }
        }
        settle(200);
        type(R.id.registration_fullname, name);
        type(R.id.registration_emailid, email);
        type(R.id.registration_pswd, password);
        type(R.id.registration_mobile, mobile);
        tap(R.id.registration_button);
    }

    /** The texts of the visible TextViews (buttons and fields included) of a screen, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (!view.isShown()) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Hands a finished activity's result to the one that started it for a result, as Android would. */
    public Activity deliverResult(Activity finished, Activity requester) {
        shadowOf(requester).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        return settle(500);
    }
}
