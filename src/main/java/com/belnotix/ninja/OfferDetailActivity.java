/*
 * Shows the details of a single offer passed in through Intent extras, and lets the user act on it
 * according to the offer's type. onCreate fills the views from the extras and the stored
 * preferences, then wires the action button for the offer type. CLICK, INSTALL and REGISTER
 * buttons load the offer link in a hidden WebView, and CLICK and INSTALL also report the click to
 * the server. The WebViewClient follows redirects until a page finishes without one, then hands
 * that final URL to an external viewer and closes the activity. SHARE offers instead fetch and
 * draw the user's sharing progress. A broadcast receiver keeps the header wallet balance current
 * while the activity exists.
 */
package com.belnotix.ninja;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belnotix.ninja.customviews.MaterialishProgressWheel;
import com.belnotix.ninja.datamodels.Enums;
import com.belnotix.ninja.swipebackutils.SwipeBackActivity;
import com.belnotix.ninja.swipebackutils.SwipeBackLayout;
import com.belnotix.ninja.utils.AuthUtils;
import com.belnotix.ninja.utils.ResponseHelper;
import com.belnotix.ninja.utils.ToastUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.quist.app.errorreporter.ExceptionReporter;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends SwipeBackActivity, so the screen can also be dismissed by swiping from the left edge, as
 * configured in onCreate.
 */
public class OfferDetailActivity extends SwipeBackActivity
{
    TextView actionbarTitle, descriptionTV, valueTV, titleTV, taglineTV, stepsTV;

    ImageLoader imgLoader;
    MaterialishProgressWheel progressBar;
    ScrollView mainLayout;
    Button btn;
    ImageView thumbnail;
    /**
     * Intent extras read in onCreate; the code treats them as always present and calls methods on
     * them directly.
     */
    Bundle extras;
    WebView mWebView;
    /**
     * Offer URL from the "link" extra, assigned at the end of onCreate; the button listeners read
     * it only when clicked, so by then it is set.
     */
    String link;
    /**
     * Created fresh on each CLICK, INSTALL or REGISTER press and dismissed by onPageFinished once
     * the final page has loaded.
     */
    ProgressDialog dialog;
    private ImageView homeImage;
    private RelativeLayout walletLayout;
    protected SharedPreferences sharedPreferences;
    protected TextView walletText;
    private Tracker mTracker;
    private ExceptionReporter reporter;
    /**
     * Flags shared by the WebViewClient callbacks to tell a real page finish from one interrupted
     * by a redirect.
     */
    protected boolean redirect, loadingFinished;
    private LinearLayout imagesLayout;
    /**
     * One indicator per required share, sized from the server's share_count in getShareData.
     */
    ImageView[] imgs;
    private TextView shareImagesText;


    @Override
    protected void onResume() {

        // Runs on every resume, so each return to this screen records another "Offer detail"
        // screen view.
        mTracker = ((CashNinjaApp) getApplication()).getDefaultTracker();
        mTracker.setScreenName("Offer detail");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver call in onCreate; without it the receiver would outlive
        // the activity.
        unregisterReceiver(walletReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // Uses the same reverse slide animation as the header home button.
        finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Listens for the "wallet" broadcast handled by walletReceiver.
        registerReceiver(walletReceiver, new IntentFilter(
                "wallet"));
        super.onCreate(savedInstanceState);
        reporter = ExceptionReporter.register(OfferDetailActivity.this);

        setContentView(R.layout.activity_offer_detail);
        // Only the left edge starts a swipe-back gesture.
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        try {
            // If the theme has no action bar, getActionBar() returns null, and the resulting
            // exception is caught and logged rather than crashing onCreate.
            getActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }

        sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        imgLoader = ImageLoader.getInstance();

        homeImage = (ImageView) findViewById(R.id.actionbar_menu);
        homeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
            }
        });
        walletText =  (TextView) findViewById(R.id.wallet_balance);
        // The stored balance is a string parsed to float, so "12.50" is shown as 12.5 after the
        // amount_type prefix; with no stored balance, "0.00" gives 0.0.
        walletText.setText(sharedPreferences.getString("amount_type", "")
                + Float.parseFloat(sharedPreferences.getString("balance",
                "0.00")));
        walletLayout = (RelativeLayout) findViewById(R.id.header_wallet_layout);
        thumbnail = (ImageView) findViewById(R.id.offer_single_icon);
        actionbarTitle = (TextView) findViewById(R.id.actionbar_text);
        titleTV = (TextView) findViewById(R.id.offer_single_title);

        actionbarTitle.setText("Offers");
        taglineTV = (TextView) findViewById(R.id.offer_single_cation);
        valueTV = (TextView) findViewById(R.id.offer_single_text);
        descriptionTV = (TextView) findViewById(R.id.act_offer_desc);
        stepsTV = (TextView) findViewById(R.id.offer_single_text3);
        progressBar = (MaterialishProgressWheel) findViewById(R.id.act_offer_progressbar);
        btn = (Button) findViewById(R.id.detail_offer_install);
        mainLayout = (ScrollView) findViewById(R.id.offer_detail_main);

        extras = getIntent().getExtras();
        mWebView = (WebView) findViewById(R.id.web_view);

        // The description extra is HTML, rendered with Html.fromHtml.
        descriptionTV.setText(Html.fromHtml(extras.getString("desc")));

        TextView tv = (TextView) findViewById(R.id.off_count);
        tv.setText(extras.getString("off_count"));
        tv = (TextView) findViewById(R.id.off_success_rate);
        tv.setText(extras.getString("off_success_rate"));

        // The offer value comes in as a float extra, so a value of 10 displays as 10.0 after the
        // amount_type prefix.
        valueTV.setText(sharedPreferences.getString("amount_type", "")
                + extras.getFloat("value"));
        walletLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(OfferDetailActivity.this, BalanceActivity.class));
                overridePendingTransition(R.anim.pull_in_top, 0);
            }
        });
        titleTV.setText(extras.getString("title"));
        taglineTV.setText(extras.getString("subtext"));
        // Numbers the steps and puts a blank line between them, e.g. {"Install", "Open"} becomes
        // "1. Install\n\n2. Open".
        String[] steps = extras.getStringArray("steps");
        String st = "";
        for (int i = 0; i < steps.length; i++)
        {
            if (i != 0)
                st += "\n\n";
            st += (i + 1) + ". " + steps[i];

        }
        stepsTV.setText(st);
        // The WebView exists only to follow the offer link through its redirects; the page that
        // remains is opened outside the app.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A URL override that comes before the current page finished counts as a redirect,
                // so the coming onPageFinished for the interrupted page is ignored.
                if (!loadingFinished) {
                    redirect = true;
                }
                loadingFinished = false;

                // Loading the URL here and returning true keeps each redirect inside this WebView
                // instead of letting the system open it.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadingFinished = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Trace: link A redirects to B before A finishes, so redirect is true; A's finish
                // just clears redirect; B then finishes with redirect false, so loadingFinished
                // becomes true and B is opened.
                if (!redirect) {
                    loadingFinished = true;
                }

                if (loadingFinished && !redirect) {
                    // HIDE LOADING IT HAS FINISHED
                    try {
                        view.stopLoading();
                        dialog.dismiss();
                        // Hands the final URL to whatever app handles ACTION_VIEW, then closes
                        // this screen; any exception, such as no handler, is only logged.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Clears the flag so the next finish, for the redirect target, can be treated
                    // as final.
                    redirect = false;
                }
            }
        });

        // The "type" extra must be an Enums.offerTypes value; a type with no case below leaves the
        // button with no text or listener and does not update to_show_popup.
        switch ((Enums.offerTypes) extras.get("type")) {

            case CLICK:
                btn.setText("CLICK");
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Not cancelable, so the user cannot dismiss the dialog; it closes in
                        // onPageFinished.
                        dialog = new ProgressDialog(new ContextThemeWrapper(OfferDetailActivity.this, android.R.style.Theme_Holo_Light_Dialog));
                        dialog.setTitle("Loading...");
                        dialog.setMessage("Please wait");
                        dialog.setCancelable(false);
                        dialog.show();
                        mWebView.loadUrl(link);
                        //disable button;
                        btn.setClickable(false);
                        AsyncHttpClient client = new AsyncHttpClient();
                        RequestParams params = new RequestParams();
                        // The user id and mobile come from preferences and off_id from the extras;
                        // CLICK sends an empty package.
                        params.put("id", sharedPreferences.getString("id", ""));
                        params.put("mobile", sharedPreferences.getString("mobile", ""));
                        params.put("off_id", getIntent().getExtras().getInt("off_id"));
                        params.put("package", "");

                        // The client gets its auth header from AuthUtils, and setExtraAuth adds
                        // further auth fields to the params before posting the click.
                        new AuthUtils(OfferDetailActivity.this).getAuthHeaderClient(client).post(
                                "https://www.rewards-app.example/appv1/app_click.php", new AuthUtils(OfferDetailActivity.this).setExtraAuth(params), new AsyncHttpResponseHandler() {

                                    @Override
                                    public void onSuccess(int statusCode,
                                                          Header[] headers, byte[] responseBody) {
                                        // called when response HTTP status is "200 OK"

                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                        // A 401 is passed to AuthUtils.on401Error; any other
                                        // failure shows the no-internet toast. Success needs no
                                        // handling.
                                        if (statusCode == 401) {
                                            new AuthUtils(OfferDetailActivity.this).on401Error();
                                        } else {
                                            new ToastUtils(OfferDetailActivity.this).showNoInternetToast();
                                        }
                                    }
                                });
                    }
                });
                // Each of the four handled offer types stores to_show_popup as false when the
                // screen opens.
                PreferenceManager
                        .getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putBoolean("to_show_popup", false).commit();
                break;
            case INSTALL:
                btn.setText("INSTALL");
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog = new ProgressDialog(new ContextThemeWrapper(OfferDetailActivity.this, android.R.style.Theme_Holo_Light_Dialog));
                        dialog.setTitle("Loading...");
                        dialog.setMessage("Please wait");
                        dialog.show();
                        mWebView.loadUrl(link);
                        AsyncHttpClient client = new AsyncHttpClient();
                        RequestParams params = new RequestParams();
                        params.put("id", sharedPreferences.getString("id", ""));
                        params.put("mobile", sharedPreferences.getString("mobile", ""));
                        params.put("off_id", getIntent().getExtras().getInt("off_id"));
                        // Unlike CLICK, INSTALL reports the offer's package from the "extra_val"
                        // extra.
                        params.put("package", getIntent().getExtras().getString("extra_val"));

                        new AuthUtils(OfferDetailActivity.this).getAuthHeaderClient(client).post(
                                "https://www.rewards-app.example/appv1/app_click.php", new AuthUtils(OfferDetailActivity.this).setExtraAuth(params), new AsyncHttpResponseHandler() {

                                    @Override
                                    public void onSuccess(int statusCode,
                                                          Header[] headers, byte[] responseBody) {
                                        // called when response HTTP status is "200 OK"

                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                        if (statusCode == 401) {
                                            new AuthUtils(OfferDetailActivity.this).on401Error();
                                        } else {
                                            new ToastUtils(OfferDetailActivity.this).showNoInternetToast();
                                        }
                                    }
                                });
                    }
                });
                PreferenceManager
                        .getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putBoolean("to_show_popup", false).commit();
                break;
            case REGISTER:
                btn.setText("REGISTER");
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog = new ProgressDialog(new ContextThemeWrapper(OfferDetailActivity.this, android.R.style.Theme_Holo_Light_Dialog));
                        dialog.setTitle("Loading...");
                        dialog.setMessage("Please wait");
                        dialog.show();
                        // REGISTER only follows the link; it sends no click report to the server.
                        mWebView.loadUrl(link);
                    }
                });
                PreferenceManager
                        .getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putBoolean("to_show_popup", false).commit();
                break;
            case SHARE:
                // Share offers replace the warning text with the share-progress text and image
                // row.
                findViewById(R.id.warn_text).setVisibility(View.GONE);
                shareImagesText = (TextView) findViewById(R.id.share_images_text);
                shareImagesText.setVisibility(View.VISIBLE);
                imagesLayout = (LinearLayout) findViewById(R.id.share_images_layout);
                // Starts the asynchronous progress fetch; the text and images fill in later from
                // its callback.
                getShareData();
                btn.setText("SHARE");
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends the offer link as plain text through ACTION_SEND with a fixed
                        // subject line.
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, link);
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Try this new app!");
                        sendIntent.setType("text/plain");
                        startActivity(sendIntent);
                    }
                });
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putBoolean("to_show_popup", false).commit();
                break;
        }


        // The thumbnail loads asynchronously from the "image" URL extra.
        imgLoader.displayImage(extras.getString("image"), thumbnail);

        // The content is shown and the spinner hidden once the views are filled in.
        mainLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        link = extras.getString("link");
    }

    /**
     * Asks the server how many shares the offer needs and how many friends have taken it, then
     * draws one image per required share, filled images first.
     */
    private void getShareData()
    {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("id", sharedPreferences.getString("id", ""));
        params.put("mobile", sharedPreferences.getString("mobile", ""));
        params.put("off_id", getIntent().getExtras().getInt("off_id"));

        new AuthUtils(OfferDetailActivity.this).getAuthHeaderClient(client).post(
                "https://www.rewards-app.example/appv1/share_and_earn.php", new AuthUtils(OfferDetailActivity.this).setExtraAuth(params), new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode,
                                          Header[] headers, byte[] responseBody) {
                        // called when response HTTP status is "200 OK"
                        String jsonString = null;
                        try {
                            // The body is decoded as UTF-8 and passed through
                            // ResponseHelper.getJSON; if decoding throws, jsonString stays null
                            // and nothing is drawn.
                            jsonString = new ResponseHelper(OfferDetailActivity.this).getJSON(new String(responseBody, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        if (jsonString != null) {
                            JSONObject jsonObject;
                            try {
                                jsonObject = new JSONObject(jsonString);
                                // Only success == 1 updates the view; other values and JSON errors
                                // leave the share area empty.
                                if (jsonObject.getInt("success") == 1) {
                                    int count = jsonObject.getInt("share_count");
                                    int shared = jsonObject.getInt("install_count");
                                    // Example: share_count 5 and install_count 2 give "2 friends
                                    // took offer. 3 more to go.", then 2 share_focus images
                                    // followed by 3 share_normal images.
                                    shareImagesText.setText(shared + " friends took offer. " + (count - shared) + " more to go.");
                                    imgs = new ImageView[count];
                                    // Indices 0 to shared-1 get the focused drawable and the rest
                                    // up to count-1 the normal one, so the row reads left to right
                                    // as progress.
                                    for (int i = 0; i < shared; i++) {
                                        imgs[i] = new ImageView(OfferDetailActivity.this);
                                        imgs[i].setBackgroundDrawable(getResources().getDrawable(R.drawable.share_focus));
                                        addImageToLayout(imgs[i], imagesLayout);
                                    }
                                    for (int i = shared; i < count; i++) {
                                        imgs[i] = new ImageView(OfferDetailActivity.this);
                                        imgs[i].setBackgroundDrawable(getResources().getDrawable(R.drawable.share_normal));
                                        addImageToLayout(imgs[i], imagesLayout);
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    }
                });
    }

    /**
     * Appends the image at its own size to the end of the horizontal row.
     */
    private void addImageToLayout(ImageView imageView, LinearLayout layout)
    {
        layout.addView(imageView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }





    /**
     * Updates the header balance from the broadcast's "wallet_balance" float, with the stored
     * amount_type as prefix.
     */
    private BroadcastReceiver walletReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle bundle = intent.getExtras();
                // A broadcast with no extras makes bundle null; the resulting exception is caught
                // and logged, and the old balance stays on screen.
                walletText.setText(sharedPreferences.getString("amount_type",
                        "") + String.valueOf(bundle.getFloat("wallet_balance")));


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
