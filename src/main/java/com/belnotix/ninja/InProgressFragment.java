/*
 * Shows the user's in-progress offers in a pull-to-refresh list, with an optional special-offer
 * header row and a wallet-balance header. onCreateView inflates the views and the special-offer
 * row. onActivityCreated posts a 500 ms Runnable that wires the listeners, looks up the remaining
 * views and makes the first loadOffers call. loadOffers posts the stored user id to the server,
 * parses the JSON reply into Offer objects and rebinds the list adapter. It runs again on each
 * swipe refresh and two seconds after an "install" broadcast, while a "wallet" broadcast rewrites
 * the balance text.
 */
package com.belnotix.ninja;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.belnotix.ninja.adapters.InProgressAdapter;
import com.belnotix.ninja.customviews.MaterialishProgressWheel;
import com.belnotix.ninja.datamodels.Enums;
import com.belnotix.ninja.datamodels.Offer;
import com.belnotix.ninja.utils.AuthUtils;
import com.belnotix.ninja.utils.PackageManagerUtils;
import com.belnotix.ninja.utils.ResponseHelper;
import com.belnotix.ninja.utils.ToastUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnRefreshListener so that swipeContainer can call onRefresh, which reloads the list.
 */
public class InProgressFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
	    
	    TextView actionbarTitle,walletText;
	    //ListView binding
	    ListView mListView;
	    MaterialishProgressWheel progressBar;
	    /**
	     * Rebuilt from scratch on each successful response and handed to a new adapter, so old
	     * entries are replaced rather than appended.
	     */
	    ArrayList<Offer> offersList;
	    InProgressAdapter adapter;
	    SwipeRefreshLayout swipeContainer;
	    
	    /**
	     * specialOffersLayout is inflated on its own and later added as the list's header row. Its
	     * button opens splOfferLink.
	     */
	    View rootView,specialOffersLayout;
	    
	    //Shared Preferences for app specific data
	    SharedPreferences sharedPreferences;
	    
	    //Header Variables
	    ImageView homeMenuIcon;
	    private RelativeLayout walletLayout;
	    protected RelativeLayout emptyView;
	    
	    private Button splBtn;
		TabHost tabhost;
		
		private Tracker mTracker;
		
		/**
		 * Holds "spl_url" from the most recent successful response. It is null until the first
		 * response arrives and is read when the special-offer button is clicked.
		 */
		String splOfferLink;
		
		/**
		 * Uses the same formatting as the initial balance text: the "amount_type" prefix plus the
		 * float extra "wallet_balance".
		 */
		private BroadcastReceiver walletReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	         try {
	        	 Bundle data = intent.getExtras();
		     	 walletText.setText(sharedPreferences.getString("amount_type", "")+String.valueOf(data.getFloat("wallet_balance")));
	         }
	         catch (Exception ex) {
	        	 ex.printStackTrace(); 
	         }
	    }
	};
	
		/**
		 * Shows the refresh spinner immediately and reloads offers after 2000 ms. Exceptions
		 * thrown by loadOffers in the delayed call are printed rather than propagated.
		 */
		private BroadcastReceiver installReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		         try {
		    	    	swipeContainer.setRefreshing(true);
		    	    	swipeContainer.postDelayed(new Runnable() {
		    				
		    				@Override
		    				public void run() {

		    					try {
		    						loadOffers();
		    					} catch (Exception e) {
		    						e.printStackTrace();
		    					}
		    				}
		    			}, 2000);
		        	}catch (Exception ex) {
		        	 
		         }
		    }
		};
		
		LayoutInflater inflater;
		
		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {

			rootView = inflater.inflate(R.layout.fragment_inprogress, container, false);
			walletLayout = (RelativeLayout) rootView.findViewById(R.id.header_wallet_layout);
			swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
			
			this.inflater = LayoutInflater.from(getActivity());
			// Inflated with a null parent so that the ListView can supply layout params when the
			// row is added as a header.
			specialOffersLayout = this.inflater.inflate(R.layout.spl_offer_layout, null, false);

			splBtn = (Button) specialOffersLayout.findViewById(R.id.spl_offers_btn);
			
			return rootView;
		}
		@Override
	    public void onResume() {
			 
		    mTracker = ((CashNinjaApp) getActivity().getApplication()).getDefaultTracker();
		    mTracker.setScreenName("In Progress");
		    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
			super.onResume();
		}
		
		 @Override
	    public void onDestroy() {
			 	// Pairs with the registrations in onCreate. Unregistering a receiver that is not
			 	// registered throws IllegalArgumentException.
			 	getActivity().unregisterReceiver(walletReceiver);
	        	getActivity().unregisterReceiver(installReceiver);

			 super.onDestroy();
	    }
		 
	    @Override
		public void onCreate(Bundle savedInstanceState) {
			 
			        getActivity().registerReceiver(walletReceiver, new IntentFilter("wallet"));
					getActivity().registerReceiver(installReceiver, new IntentFilter("install"));
					super.onCreate(savedInstanceState);
		}
	    
	    
	    @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	    	super.onActivityCreated(savedInstanceState);
	    	// Until this Runnable runs, mListView, emptyView, progressBar and sharedPreferences
	    	// are null, so the receivers and loadOffers rely on it having completed.
	    	new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					
					try{
				    	splBtn.setOnClickListener(new View.OnClickListener(){

							@Override
							public void onClick(View v) {
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(splOfferLink));
								startActivity(browserIntent);
							}
				    	});
						
						swipeContainer.setOnRefreshListener(InProgressFragment.this);
					    
					    swipeContainer.setColorSchemeResources(android.R.color.holo_red_light);
					    
					    //obtain reference of listview from xml
					    mListView = (ListView) rootView.findViewById(R.id.offers_listview);
					    // The header is added before any adapter is set. On Android versions
					    // before 4.4, calling addHeaderView after setAdapter throws.
					    mListView.addHeaderView(specialOffersLayout);
					    emptyView = (RelativeLayout) rootView.findViewById(R.id.empty_view);
					    mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				            @Override
				            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				            }

				            @Override
				            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				                // Pull-to-refresh is enabled only when the list is scrolled to its
				                // very top. For example, first item 0 at top 0 enables it, while
				                // top -20 disables it so that a downward drag scrolls the list
				                // instead.
				                int topRowVerticalPosition =
				                        (mListView == null || mListView.getChildCount() == 0) ?
				                                0 : mListView.getChildAt(0).getTop();
				                swipeContainer.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
				            }
				        });
					    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
				    	
				    	walletLayout.setOnClickListener(new View.OnClickListener() {
				    		
							@Override
							public void onClick(View v) {
									startActivity(new Intent(getActivity(),BalanceActivity.class));
									getActivity().overridePendingTransition(R.anim.pull_in_top,0);
							}
				    	});

					    // loadOffers is called before progressBar and walletText are looked up.
					    // The HTTP response is delivered later on the main thread, after this
					    // Runnable has finished and those fields are set.
					    loadOffers();
					    
				    	actionbarTitle = (TextView) rootView.findViewById(R.id.actionbar_text);
				        actionbarTitle.setText("Offers in progress");
				         
				        progressBar = (MaterialishProgressWheel) rootView.findViewById(R.id.offer_progressbar);
				        homeMenuIcon = (ImageView) rootView.findViewById(R.id.actionbar_menu);
				        walletText =  (TextView) rootView.findViewById(R.id.wallet_balance);
				        walletText.setText(sharedPreferences.getString("amount_type", "")+ Float.parseFloat(sharedPreferences.getString("balance", "0.00")));
				        
				        homeMenuIcon.setOnClickListener(new View.OnClickListener(){

							@Override
							public void onClick(View v) {
								((BaseActivity) getActivity()).openDrawer();
							}
				        });
				}catch(Exception ex){
					ex.printStackTrace();
				}
				}
			}, 500);
}

		 private void loadOffers(){
		    	try {
		    		// When the stored network flag is false, no request is made: the spinner stops
		    		// and a no-internet toast is shown.
		    		if(sharedPreferences.getBoolean("network_state", false) == true){
		    			AsyncHttpClient client = 	new AsyncHttpClient();
		    			
		    			RequestParams params = new RequestParams();
		    			// The user id is sent as "id", defaulting to an empty string when none is
		    			// stored.
		    			params.put("id",sharedPreferences.getString("id", ""));
						
		    			// AuthUtils adds the auth headers to the client and extra auth fields to
		    			// the parameters before the POST is sent.
		    			new AuthUtils(getActivity()).getAuthHeaderClient(client).post("https://www.api-host.example/appv1/inprogress.php",new AuthUtils(getActivity()).setExtraAuth(params), new AsyncHttpResponseHandler() {
								 @Override
		        			    public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
								   String json = "";
								   
		        			       try {
		        					       // The body is decoded as UTF-8 and passed through
		        					       // ResponseHelper.getJSON. If decoding fails, json stays
		        					       // empty and new JSONObject("") throws, which the outer
		        					       // catch prints.
		        					       json = new ResponseHelper(getActivity()).getJSON(new String(responseBody,"UTF-8"));
		        			     	   } catch (UnsupportedEncodingException e1) {
		        			        	e1.printStackTrace();
		        			       }
		        			       try {
		        			    	   // The spinner is stopped before parsing, so it stops even
		        			    	   // when the JSON turns out to be invalid.
		        			    	   swipeContainer.setRefreshing(false);
		        		            	JSONObject jsonObject = new JSONObject(json);
		        		            	// When success is not 1, the list is left unchanged, but
		        		            	// the daily popup check below still runs.
		        		            	int success = jsonObject.getInt("success");
		        		            	
		        		            	if(success == 1){
		        		            		
		        		            		splOfferLink = jsonObject.getString("spl_url");
		        		            		// An empty "spl_url" removes the header row. If
		        		            		// removal throws, the row is hidden instead and the
		        		            		// offers are requested again.
		        		            		if(splOfferLink.equals("")){
		        		            			try{
		        		            				mListView.removeHeaderView(specialOffersLayout);
		        		            				
		        		            			}catch(Exception ex){
		        		            				specialOffersLayout.setVisibility(View.GONE);
		        		            				loadOffers();
		        		            				ex.printStackTrace();
		        		            			}
		        		            		}
		        		            		
		        		            		JSONArray offerArray = jsonObject.getJSONArray("response");
		        		            	
		        		            		// Saves the server's "refer_earn" text under
		        		            		// "refer_text" for other screens to read.
		        		            		sharedPreferences.edit().putString("refer_text",jsonObject.getString("refer_earn")).commit();
		        		                    
		        		                   	offersList = new ArrayList<Offer>();
		        					    	for(int i=0;i<offerArray.length();i++){
		        					    
		        					    		JSONObject obj = offerArray.getJSONObject(i);
		        					     	
		        					    		Offer offer = new Offer();
		        					    		offer.setOfferId(obj.getInt("off_id"));
		        					    		offer.setOfferName(obj.getString("sponsor_name"));
		        					    		// "credits" arrives as a string and is parsed to a
		        					    		// float. A malformed value throws and abandons the
		        					    		// whole list update.
		        					    		offer.setOfferValue(Float.parseFloat(obj.getString("credits")));
		        					    		offer.setOfferDescription(obj.getString("description1"));
		        					    		offer.setOfferDetailedDescription(obj.getString("description3"));
		        					    		offer.setOfferImageUrl(obj.getString("sponsors"));
		        					    		offer.setOfferSubtext(obj.getString("description"));
		        					    		offer.setOfferExtraVal(obj.getString("package_name"));
		        					    		offer.setOfferLink(obj.getString("link"));
		        			                   	
		        			                   	JSONArray stepsArray = obj.getJSONArray("steps");
		        			                   
		        			                   	String[] stepsStringArray = new String[stepsArray.length()];
		        			                   
		        			                   	for(int j=0;j<stepsArray.length();j++){
		        			                   		// Each step is converted with toString, so numbers
		        			                   		// or nested JSON in "steps" become their text form.
		        			                   		stepsStringArray[j] = stepsArray.get(j).toString();
		        			                   	}
		        			                  
		        			                   	offer.setOfferSteps(stepsStringArray);
		        			                   	String offerType = obj.getString("type");
		        			                   
		        			                   
		        			                   	// A type that matches none of these branches leaves
		        			                   	// the offer's type unset, and the offer is still
		        			                   	// added below unless it is "likenearn".
		        			                   	if(offerType.equals("clicknearn"))
		        			                   		offer.setOfferType(Enums.offerTypes.CLICK);
		        			                   	else if(offerType.equals("install"))
		        			                   		offer.setOfferType(Enums.offerTypes.INSTALL);
		        			                   	else if(offerType.equals("shareearn"))
		        			                   		offer.setOfferType(Enums.offerTypes.SHARE);
		        			                   	else if(offerType.equals("register"))
		        			                   		offer.setOfferType(Enums.offerTypes.REGISTER);
		        			                   	else if(offerType.equals("appretain"))
		        			                   		offer.setOfferType(Enums.offerTypes.RETAIN);
		        			                   	
		        			                    // "likenearn" offers are skipped; install offers only while the app is not installed
		        			                    if(offerType.equals("likenearn") || offerType.equals("install")){
		        			                    	// The installed-package check runs on each load, so
		        			                    	// an install offer drops out of the list on the
		        			                    	// first reload after its app is installed.
		        			                    	if(offerType.equals("install") && !new PackageManagerUtils(getActivity()).isAppInstalled(obj.getString("package_name")))
		        			                    		offersList.add(offer);
		        			                    }else{
		        			                    	offersList.add(offer);
		        			                    }

		        					     	}
		        					    	
		        					    	//connect listview to arraylist via adapter
		        					    	adapter = new InProgressAdapter(getActivity(),offersList);
		        			                // A new adapter is set on every successful load,
		        			                // replacing the previous one.
		        			                mListView.setAdapter(adapter);
		        			                progressBar.setVisibility(View.GONE);
		        			                // With zero offers, the whole ListView, including the
		        			                // special-offer header, is hidden and the empty view
		        			                // is shown.
		        			                if(offersList.size()!=0){
		        			                	emptyView.setVisibility(View.GONE);
		        			                	mListView.setVisibility(View.VISIBLE);
		        			                }
		        			                else{
		        			                	emptyView.setVisibility(View.VISIBLE);
		        			                	mListView.setVisibility(View.GONE);
		        			                }				                    
		        			                	
		        					     	}
		        					     	
		        			       // Same one-shot daily popup as on the home screen, but
		        			       // "country_code" must equal "91" exactly: "91" selects
		        			       // dialy_credits, while "+91" selects dialy_credits2.
		        			       if(sharedPreferences.getBoolean("daily_popup", false)){
		        			    	   sharedPreferences.edit().putBoolean("daily_popup", false).commit();
		        			    	   boolean ninjacash = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("country_code", "").equals("91");
		        					   startActivity(new Intent(getActivity(),PopUpActivity.class).putExtra("text",sharedPreferences.getString("popup_text", "")).putExtra("icon",ninjacash?R.drawable.dialy_credits:R.drawable.dialy_credits2));
		        			       }
		        		                  	
		        			            } catch (Exception ex) {
		        			            	
		        			            	ex.printStackTrace();
		        				    }
		            			 }

		        			   @Override
		        			    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		        				   swipeContainer.setRefreshing(false);
		        				   // A 401 response goes to AuthUtils.on401Error. Any other
		        				   // failure, including server errors, shows the no-internet
		        				   // toast.
		        				   if(statusCode == 401)
		        					   new AuthUtils(getActivity()).on401Error();
		        				   else
		                        	new ToastUtils(getActivity()).showNoInternetToast();
		        			 }
		        	     }); 
		    	}else{
		    		swipeContainer.setRefreshing(false);
		    		new ToastUtils(getActivity()).showNoInternetToast();
		    	}
		    	}catch(Exception ex){
		    		// Exceptions thrown while building the request, such as from a null
		    		// sharedPreferences before setup, are printed here and leave the spinner in
		    		// its current state.
		    		ex.printStackTrace();
		    	}
		    }



	    @Override
	    public void onRefresh() 
	    {
	        // Swipe refresh simply reloads. The spinner is stopped in the success, failure and
	        // offline branches of loadOffers.
	        loadOffers();

	    }
	    
	}
