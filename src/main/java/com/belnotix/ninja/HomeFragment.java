/*
 * Shows the home screen: a six-page tabbed pager, with a header that shows the wallet balance and
 * a bonus amount. onCreateView only inflates the layout. All wiring (click listeners, the pager
 * adapter, tab drawables, balance text and the one-shot popups) happens in a Runnable posted 500
 * ms after onActivityCreated, so pager, walletText and sharedPreferences stay null until it runs.
 * Two receivers live from onCreate to onDestroy: "wallet" rewrites the balance text, and
 * "offers-home" switches pages and can forward a click to a child page. Each resume sends a "Home"
 * screen view to the analytics tracker.
 */
package com.belnotix.ninja;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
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

public class HomeFragment extends Fragment {

    /**
     * Default shared preferences. This is assigned only inside the delayed setup Runnable, so a
     * "wallet" broadcast that arrives before setup ends in the receiver's catch block.
     */
    private SharedPreferences sharedPreferences;
    private RelativeLayout walletLayout;
    ImageView homeMenuIcon;
    private TextView actionbarTitle;
    TextView walletText;

    TabPageIndicator tabs;
    ViewPager pager;

    View rootView;
    private Tracker mTracker;

    /**
     * Set by HomePagerAdapter.getItem when pages 3, 4 and 5 are created. Each holds the most
     * recent instance built for that position, which can change when FragmentStatePagerAdapter
     * destroys and rebuilds a page.
     */
    private Fragment astroInstance,gameInstance,newsInstance;

    /**
     * Builds the text from the stored "amount_type" prefix followed by the float extra
     * "wallet_balance". For example, prefix "$" and 12.5f give "$12.5".
     */
    private BroadcastReceiver walletReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	         try {
	        	 Bundle data = intent.getExtras();
		     	 walletText.setText(sharedPreferences.getString("amount_type", "")+String.valueOf(data.getFloat("wallet_balance")));
	         }catch(Exception ex){
	        	 ex.printStackTrace(); 
	         }
	    }
	};
	
	
	/**
	 * If the pager is not built yet or already shows page "pos", the hosting activity is finished.
	 * Otherwise the pager animates to "pos", and each optional click extra is passed as an int to
	 * that page's click method.
	 */
	private BroadcastReceiver offerHomeReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	if(pager == null || pager.getCurrentItem()==intent.getExtras().getInt("pos"))
	    		getActivity().finish();
	    	else{
	    		pager.setCurrentItem(intent.getExtras().getInt("pos"), true);
	    		// instantiateItem returns the existing fragment at that position or creates one
	    		// through getItem. The casts therefore depend on positions 3, 4 and 5 mapping to
	    		// GamesFragment, AstrologyFragment and NewsFragment in the adapter's switch.
	    		if(intent.hasExtra("astro-click"))
	    			((AstrologyFragment)pager.getAdapter().instantiateItem(pager, 4)).click(intent.getExtras().getInt("astro-click"));
	    		if(intent.hasExtra("game-click"))
	    			((GamesFragment)pager.getAdapter().instantiateItem(pager, 3)).click(intent.getExtras().getInt("game-click"));
	    		if(intent.hasExtra("news-click"))
	    			((NewsFragment)pager.getAdapter().instantiateItem(pager, 5)).click(intent.getExtras().getInt("news-click"));
	    	}
	    		
	    }
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 // The receivers are registered on the activity here and unregistered in onDestroy, so
		 // they outlive view recreation. The two calls must stay paired, because unregistering a
		 // receiver that was never registered throws IllegalArgumentException.
		 getActivity().registerReceiver(walletReceiver, new IntentFilter("wallet"));
		 getActivity().registerReceiver(offerHomeReceiver, new IntentFilter("offers-home"));
		super.onCreate(savedInstanceState);
	}

	 @Override
	public void onDestroy() {
		 getActivity().unregisterReceiver(walletReceiver);
		 getActivity().unregisterReceiver(offerHomeReceiver);
		super.onDestroy();
	}
	 
	@Override
	public void onResume() {
		 
	    // The tracker is fetched from the application object on every resume, so each return to
	    // this screen counts as a new "Home" screen view.
	    mTracker = ((CashNinjaApp) getActivity().getApplication()).getDefaultTracker();
	    mTracker.setScreenName("Home");
	    mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		super.onResume();
	}
	
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        TextView bonusCount = (TextView)rootView.findViewById(R.id.amt_count);
        // The bonus text is a fixed prefix plus the stored "bonus_amount" string. With no stored
        // value, only the prefix is shown.
        bonusCount.setText("\u20b9 "+PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("bonus_amount", ""));
        return rootView;
    }
    
    
    /**
     * Titles and page classes share indices, so TITLES and the getItem switch must stay in the
     * same order. The pager asks getItem only for pages it needs, and it may destroy and rebuild
     * them.
     */
    public class HomePagerAdapter extends FragmentStatePagerAdapter {

        private final String[] TITLES = { "Offers", "Win", "Quiz", "Games", "Astrology", "News"};

        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions come from the pager, which stays within 0 to getCount() - 1, so the array
            // index is in range.
            return TITLES[position];
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {

        	Fragment f = null;
        	
        	switch (position) {
            case 0:
                f =  new AllOffersFragment();
                break;
            case 1:
                f =  new ContestFragment();
                break;
            case 2:
                f =  new QuizFragment();
                break;
            case 3:
                f =  new GamesFragment();
                gameInstance = f;
                break;
            case 4:
                f =  new AstrologyFragment();
                astroInstance = f;
                break;
            case 5:
                f =  new NewsFragment();
                newsInstance = f;
                break;
            // Not reached through the pager, because getCount is 6 and positions run from 0 to 5.
            default:
                f =  null;
                break;
        }	
        	return f;
        }

    }
    
    
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	// Everything below runs on the main thread 500 ms later. The empty catch at the end
    	// swallows any exception, so a failure partway (for example a bad balance string) silently
    	// skips all the remaining setup.
    	new Handler().postDelayed(new Runnable(){

			@Override
			public void run() {
				
				 try {
					
					 rootView.findViewById(R.id.amt_count_layout).setOnClickListener(new View.OnClickListener() {
						 
						 @Override
						 public void onClick(View view) {
                         	startActivity(new Intent(getActivity(),ReferActivity.class));
                         	getActivity().overridePendingTransition(R.anim.pull_in_top,0);
						 }
					 });
					 
						 
						 walletLayout = (RelativeLayout) rootView.findViewById(R.id.header_wallet_layout);
					        
						 walletLayout.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
										startActivity(new Intent(getActivity(),BalanceActivity.class));
										getActivity().overridePendingTransition(R.anim.pull_in_top,0);
								}
						 });
						 
						 tabs =(TabPageIndicator) rootView.findViewById(R.id.home_tab_strip);
						 pager = (ViewPager)rootView.findViewById(R.id.home_viewpager);
					        // The child fragment manager nests the pages in this fragment's
					        // lifecycle, so they are saved and restored with it.
					        pager.setAdapter(new HomePagerAdapter(getChildFragmentManager()));
								  
					        tabs.setViewPager(pager, 0);
					         
					         // The indicator's first child holds the tab views. post defers the
					         // loop until after the next layout pass, when the tabs created by
					         // setViewPager exist.
					         final View tabStrip = tabs.getChildAt(0);
					         tabStrip.post(new Runnable() {

								@Override
								public void run() {
						    		 for (int i = 0; i < ((ViewGroup) tabStrip).getChildCount(); i++) {
						    				// Relative compound drawables need API 17. Below that,
						    				// the loop leaves the tabs without any top drawable.
						    				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						    					// Only the second tab shows the amount banner above its title
						    					View tab = ((ViewGroup) tabStrip).getChildAt(i);
						    					if(i == 1)
						    						((TextView) tab).setCompoundDrawablesRelativeWithIntrinsicBounds(null, getActivity().getResources().getDrawable(R.drawable.amt_banner), null, null);
						    					else	
						    						((TextView) tab).setCompoundDrawablesRelativeWithIntrinsicBounds(null, getActivity().getResources().getDrawable(R.drawable.empty_banner), null, null);

						    				}

										
								    		
								     }
							}});
					         
						 sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
						 
				    	 homeMenuIcon = (ImageView) rootView.findViewById(R.id.actionbar_menu);
				    	 
				    	 walletText =  (TextView) rootView.findViewById(R.id.wallet_balance);
				    	 // The balance is stored as a string and parsed to a float, so the default
				    	 // "0.00" shows as "0.0" after the prefix. A non-numeric value throws
				    	 // NumberFormatException, which aborts the rest of the setup.
				    	 walletText.setText(sharedPreferences.getString("amount_type", "")+Float.parseFloat(sharedPreferences.getString("balance", "0.00")));
				    	 
				    	 actionbarTitle = (TextView) rootView.findViewById(R.id.actionbar_text);
				    	 actionbarTitle.setText("Offers");
				        
				    	 homeMenuIcon.setOnClickListener(new View.OnClickListener(){

							@Override
							public void onClick(View v) {
								((BaseActivity) getActivity()).openDrawer();
							}
				    	 });
				    	 
				    	 // The pager is made visible only once its adapter and tabs are in place.
				    	 pager.setVisibility(View.VISIBLE);
				    	 
						 if(sharedPreferences.getBoolean("to_show_popup", false)){
					        		// The flag is cleared synchronously with commit, so this
					        		// branch runs once per time the flag is set.
					        		sharedPreferences.edit().putBoolean("to_show_popup", false).commit();
					        		 PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("country_code", "").contains("91");
					        	 }
						 // One-shot daily popup: the flag is cleared before PopUpActivity is
						 // launched with "popup_text". The icon depends on whether "country_code"
						 // contains "91": "+91" selects dialy_credits and "1" selects
						 // dialy_credits2.
						 if(sharedPreferences.getBoolean("daily_popup", false)){
							 sharedPreferences.edit().putBoolean("daily_popup", false).commit();
			        		 boolean ninjacash = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("country_code", "").contains("91");
			        		 startActivity(new Intent(getActivity(),PopUpActivity.class).putExtra("text",sharedPreferences.getString("popup_text", "")).putExtra("icon",ninjacash?R.drawable.dialy_credits:R.drawable.dialy_credits2));
						 }
				 }catch(Exception ex){}
			}
    		
    	}, 500);
    	
    	
    }
}
