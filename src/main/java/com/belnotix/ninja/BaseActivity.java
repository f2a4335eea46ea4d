/*
 * Hosts the signed-in screens. Drawer items either replace the fragment in the content frame or
 * start a separate activity, and one open() path serves both taps and the launching intent's
 * "screen" extra. On a fresh start it shows Home and forwards any congrats extras to
 * CongratsActivity. It then opens the requested screen and, while first_launch is true, starts the
 * guide; an OK result from the guide clears that flag. Back returns to Home; on Home, Back is
 * passed to HomeFragment by a broadcast.
 */
package com.belnotix.ninja;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.View;

/**
 * Signed-in home: a navigation drawer over a content frame that shows Home first. The drawer opens
 * the parts nothing else opens; the "screen" extra names one of them (see SCREENS).
 */
public class BaseActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Request code that lets onActivityResult recognise the guide's result.
     */
    private static final int GUIDE_REQUEST = 1;
    // Drawer items, and the "screen" extra value that opens each one.
    private static final int[] ITEMS = {R.id.drawer_home, R.id.drawer_inprogress, R.id.drawer_daily_credits,
            R.id.drawer_spin, R.id.drawer_profile, R.id.drawer_notifications, R.id.drawer_support};
    /**
     * Must stay aligned by index with ITEMS: SCREENS[i] opens ITEMS[i], so "spin" at index 3 opens
     * drawer_spin.
     */
    private static final String[] SCREENS = {"home", "inprogress", "daily_credits", "spin", "profile",
            "notifications", "support"};

    private DrawerLayout drawerLayout;
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        for (int id : ITEMS) {
            findViewById(id).setOnClickListener(this);
        }
        // The spin item is hidden unless spinner_show is true, but a "spin" screen extra still
        // opens SpinRewardsActivity through open().
        findViewById(R.id.drawer_spin).setVisibility(sharedPreferences.getBoolean("spinner_show", false) ? View.VISIBLE : View.GONE);
        // A recreated activity gets its fragment back from the FragmentManager.
        if (savedInstanceState != null) {
            return;
        }
        // Home is committed first, so the frame has content even when the screen extra starts an
        // activity or matches nothing.
        showFragment(new HomeFragment());

        Bundle extras = getIntent().getExtras();
        // A non-empty congrats_title triggers the congrats screen; the other four extras are
        // passed on as they are, even when they are null.
        if (extras != null && !TextUtils.isEmpty(extras.getString("congrats_title"))) {
            startActivity(new Intent(this, CongratsActivity.class)
                    .putExtra("congrats_title", extras.getString("congrats_title"))
                    .putExtra("congrats_desc", extras.getString("congrats_desc"))
                    .putExtra("congrats_value", extras.getString("congrats_value"))
                    .putExtra("congrats_text", extras.getString("congrats_text"))
                    .putExtra("congrats_image", extras.getString("congrats_image")));
        }
        String screen = extras == null ? null : extras.getString("screen");
        // A null or unknown screen matches nothing and leaves Home showing; "home" replaces it
        // with a new HomeFragment.
        for (int i = 0; i < SCREENS.length; i++) {
            if (SCREENS[i].equals(screen)) {
                open(ITEMS[i]);
            }
        }
        // The guide is started last, after any screen the extras opened. The flag is cleared only
        // on RESULT_OK, so leaving the guide any other way shows it again on the next fresh start.
        if (sharedPreferences.getBoolean("first_launch", false)) {
            startActivityForResult(new Intent(this, GuideActivity.class), GUIDE_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GUIDE_REQUEST && resultCode == RESULT_OK) {
            // commit writes to storage synchronously, unlike apply.
            sharedPreferences.edit().putBoolean("first_launch", false).commit();
        }
    }

    public void openDrawer() {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    @Override
    public void onClick(View v) {
        open(v.getId());
    }

    private void open(int id) {
        // The drawer closes first, so the chosen screen is visible whether it was picked in the
        // drawer or named by the extra.
        drawerLayout.closeDrawers();
        switch (id) {
            case R.id.drawer_home:
                showFragment(new HomeFragment());
                break;
            case R.id.drawer_inprogress:
                showFragment(new InProgressFragment());
                break;
            case R.id.drawer_daily_credits:
                startActivity(new Intent(this, DailyCreditsActivity.class));
                break;
            case R.id.drawer_spin:
                startActivity(new Intent(this, SpinRewardsActivity.class));
                break;
            case R.id.drawer_profile:
                showFragment(new ProfileFragment());
                break;
            case R.id.drawer_notifications:
                showFragment(new NotificationsFragment());
                break;
            case R.id.drawer_support:
                showFragment(new SupportFragment());
                break;
        }
    }

    private void showFragment(Fragment fragment) {
        // The replace is not added to the back stack, so Back never pops fragments; onBackPressed
        // handles Back instead.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    @Override
    public void onBackPressed() {
        // On Home, HomeFragment's receiver finishes this activity or returns to the offers tab.
        if (getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment) {
            // super.onBackPressed is never called, so this activity does not finish by itself
            // here; position 0 is sent with the broadcast.
            sendBroadcast(new Intent("offers-home").putExtra("pos", 0));
        } else {
            // From any other fragment, Back shows a new HomeFragment instead of leaving the
            // activity.
            showFragment(new HomeFragment());
        }
    }
}
