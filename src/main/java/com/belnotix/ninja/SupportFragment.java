/*
 * Shows a support screen with a tab strip over a four-page pager (feedback, FAQ, terms, about) and
 * an action bar that holds a wallet balance and a drawer button. The wallet receiver is registered
 * on the host activity in onCreate and unregistered in onDestroy. It rewrites the balance text
 * whenever a "wallet" broadcast arrives. All view lookup, adapter and listener setup runs in a
 * runnable posted 500 ms after onActivityCreated, so walletText and sharedPreferences stay null
 * until that runnable runs. Each resume sends a "Support" screen-view hit to the app's default
 * analytics tracker.
 */
package com.belnotix.ninja;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.rey.material.widget.TabPageIndicator;

public class SupportFragment extends Fragment {
    TabPageIndicator tabs;
    ImageView homeMenuIcon;
    ViewPager pager;
    TextView walletText;
    private RelativeLayout walletLayout;
    private SharedPreferences sharedPreferences;
    private TextView actionbarTitle;
    /**
     * Puts the stored "amount_type" prefix before the broadcast float: prefix "X" with 12.5 gives
     * "X12.5". Suppose the broadcast comes before the delayed setup has assigned walletText and
     * sharedPreferences, or it has no extras. The exception is then caught and printed, and the
     * text stays as it was.
     */
    private BroadcastReceiver walletReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle bundle = intent.getExtras();
                walletText.setText(sharedPreferences.getString("amount_type", "") + String.valueOf(bundle.getFloat("wallet_balance")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    View rootView;
    private Tracker mTracker;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registering through the activity ties the receiver to that activity, so onDestroy must
        // unregister from the same activity. Registering before super.onCreate covers the whole
        // life of this fragment instance.
        getActivity().registerReceiver(walletReceiver, new IntentFilter("wallet"));
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate. Android throws IllegalArgumentException when a
        // receiver that is not registered is unregistered.
        getActivity().unregisterReceiver(walletReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // The tracker is fetched again on every resume. The cast requires the application object
        // to be a CashNinjaApp.
        mTracker = ((CashNinjaApp) getActivity().getApplication()).getDefaultTracker();
        mTracker.setScreenName("Support");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        super.onResume();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the pager host adds the view itself. The view is kept in
        // rootView so the delayed runnable can look up children later.
        rootView = inflater.inflate(R.layout.support_fragment, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        /**
         *  Delay tab initialization by 500 milliseconds
         */

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The whole setup sits in one try whose catch does nothing. If any step throws,
                // the remaining steps are skipped, including the final visibility calls, so the
                // tabs and pager keep the visibility the layout gave them.
                try {
                    walletLayout = (RelativeLayout) rootView.findViewById(R.id.header_wallet_layout);
                    walletLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(getActivity(), BalanceActivity.class));
                            // The balance screen enters with the pull_in_top animation. The 0
                            // means no exit animation for this screen.
                            getActivity().overridePendingTransition(R.anim.pull_in_top, 0);
                        }
                    });
                    tabs = (TabPageIndicator) rootView.findViewById(R.id.support_tab_strip);
                    pager = (ViewPager) rootView.findViewById(R.id.support_viewpager);
                    // The child fragment manager makes the page fragments belong to this fragment
                    // rather than to the activity.
                    pager.setAdapter(new SupportPagerAdapter(getChildFragmentManager()));
                    tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                        }

                        @Override
                        public void onPageSelected(int position) {

                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                        }
                    });
                    // The indicator is bound only after the adapter is set, so it can read the
                    // page count and titles from that adapter.
                    tabs.setViewPager(pager);
                    pager.setCurrentItem(0);
                    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                    homeMenuIcon = (ImageView) rootView.findViewById(R.id.actionbar_menu);
                    walletText = (TextView) rootView.findViewById(R.id.wallet_balance);
                    // Parses the stored "balance" string as a float and appends it to the prefix,
                    // so "150" shows as "150.0" and the default "0.00" as "0.0". A non-numeric
                    // stored value throws NumberFormatException, and the catch ends the setup
                    // here.
                    walletText.setText(sharedPreferences.getString("amount_type", "") + Float.parseFloat(sharedPreferences.getString("balance", "0.00")));
                    actionbarTitle = (TextView) rootView.findViewById(R.id.actionbar_text);
                    actionbarTitle.setText("Support");
                    // The cast requires the host activity to be a BaseActivity for the drawer to
                    // open.
                    homeMenuIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((BaseActivity) getActivity()).openDrawer();
                        }
                    });
                    // The tabs and pager become visible only once every earlier setup step has
                    // succeeded.
                    tabs.setVisibility(View.VISIBLE);
                    pager.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                }
            }
        }, 500);
    }

    /**
     * Supplies the four support pages. The page count comes from TITLES, so getItem needs a
     * matching case whenever a title is added.
     */
    public class SupportPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * The order here must match the cases in getItem, because position selects both the title
         * and the page.
         */
        private final String[] TITLES = {"Feedback", "FAQ", "T&C", "About"};

        public SupportPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentStatePagerAdapter may destroy pages and call getItem again, so each call
            // builds a new instance. A position outside 0–3 returns null.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new FeedbackFragment();
                    break;
                case 1:
                    fragment = new FAQFragment();
                    break;
                case 2:
                    fragment = new TermsNConditionsFragment();
                    break;
                case 3:
                    fragment = new AboutFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // A position outside 0–3 throws ArrayIndexOutOfBoundsException.
            return TITLES[position];
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }
    }
}
