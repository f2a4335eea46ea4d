/*
 * Plays a full-screen video ad and then shows an HTML end page that offers more ads. onCreate
 * locks landscape, builds the root layouts and downloads placement settings; type 1 selects the
 * fullscreen settings and any other type the rewarded ones. The settings callback, or a set of
 * fallback defaults when that download fails, loads the ad list, picks the first unshown ad and
 * creates a TextureView whose surface starts a MediaPlayer. Once the player is prepared,
 * config-driven overlays are built and a one-second tick runnable updates them until completion
 * sets finished and a WebView with a JavaScript bridge takes over. Clicks go through doClick,
 * which records clickedAd so that onMarket or error can open the resolved store link.
 */
package com.appnext.appnextinterstitial;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.LinearInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appnext.core.AdsManager;
import com.appnext.core.AppnextActivity;
import com.appnext.core.AppnextAd;
import com.appnext.core.AppnextCK;
import com.appnext.core.AppnextHelperClass;
import com.appnext.core.Data;
import com.appnext.core.SettingsManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The activity that shows the interstitial ad.
 */
public class FullscreenActivity extends AppnextActivity implements AppnextCK.IMarket {		

	/**
	 * Passed as the tracking id on every report and appended as the vid query parameter to ad URLs
	 * clicked from the video page.
	 */
	private static final String sdkv = "15.12.17.RVSDK";

	/**
	 * Created only after ads load; its surface is what the MediaPlayer renders into.
	 */
	private TextureView textureView;
	private Handler mHandler ;
	/**
	 * Period, in milliseconds, of the tick runnable and the length of each progress animation, so
	 * one animation ends as the next tick starts.
	 */
	private final int TICK = 1000;	
	private ProgressBar progress;
	/**
	 * At most one of progress and circle is created, as chosen by progress_type; both stay null
	 * for "none", so every use is null-checked.
	 */
	private Circle circle;
	/**
	 * Remaining-seconds label shown over the circle; it is created only together with circle.
	 */
	private TextView clockText;
	private MediaPlayer mMediaPlayer;
	/**
	 * Holds the close button; it is hidden only when show_close is false, and prepareVideo may
	 * make it visible after close_delay.
	 */
	private RelativeLayout closeView;
		
	private RelativeLayout videoLayout;
	/**
	 * Holds the install button; it starts invisible and is shown only when postView reports a
	 * resolved store link.
	 */
	private RelativeLayout installView;
		
	/**
	 * String settings for this placement, taken from the settings download or from the defaults in
	 * the error callback; numeric and boolean values are parsed at each use.
	 */
	private HashMap<String, String> config;
	
	/**
	 * Gates the back key; it is set from can_close when settings load and forced back to true when
	 * the video completes.
	 */
	private boolean canGoBack = true;

	private AppnextAd currentAd;
	/**
	 * The ad last passed to doClick; onMarket and error read it to build notifications and the
	 * fallback store link.
	 */
	private AppnextAd clickedAd;
	/**
	 * Full ad list from the ads manager, read by the JavaScript bridge to list ads on the end
	 * page.
	 */
	private ArrayList<AppnextAd> adsList;
	
	/**
	 * Set once on the first real completion; it stops the tick from rescheduling, makes onResume
	 * skip restarting playback, and selects the back-report label.
	 */
	private boolean finished = false;
	private WebView thankYouWeb;
	/**
	 * Wall-clock time in milliseconds at which the activity was created; elapsed times in
	 * play_video and video_closed_before_play reports are measured from it.
	 */
	private long timetoshow = 0;

	/**
	 * Intent extra: 1 means fullscreen, any other value is treated as rewarded for both settings
	 * and report prefixes.
	 */
	private int type;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Landscape is requested before the base class onCreate runs, so the first layout pass
		// already has the landscape orientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		super.onCreate(savedInstanceState);
		currentFunction();
		mHandler = new Handler();
		
		mainLayout = new RelativeLayout(this);		
		mainLayout.setBackgroundColor(Color.BLACK);
		setContentView(mainLayout);
		
		videoLayout = new RelativeLayout(this);
		mainLayout.addView(videoLayout);
		videoLayout.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		videoLayout.getLayoutParams().height = LayoutParams.MATCH_PARENT;
		
		// getExtras() is assumed non-null here; the launching intent must carry both the "id" and
		// "type" extras.
		placementID = getIntent().getExtras().getString("id");
		type = getIntent().getExtras().getInt("type");
		if (type == 1) {
			FullscreenSettingsManager.getInstance().downloadConfig(configCallback);
		} else {
			RewardedSettingsManager.getInstance().downloadConfig(configCallback);
		}		
		// Reports that the activity was shown before any settings or ads are available.
		report(sdkv, placementID, InterstitialManager.session, "ad displayed");
		
		timetoshow  = System.currentTimeMillis();
    }
	
	@Override
	protected void onError(String error) {
		if (InterstitialManager.getOnAdError() != null){
			InterstitialManager.getOnAdError().adError(error);
		}
	}
	
	/* *********************************************************************************************************
	 * *************************************************Settings Manager**************************************
	 * *********************************************************************************************************
	 */
	
	private SettingsManager.ConfigCallback configCallback = new SettingsManager.ConfigCallback() {			
		// Runs when settings arrive; playback cannot start before this, because initMediaPlayer
		// and every init method read config.
		@Override
		public void loaded(HashMap<String, String> c) {
			report(sdkv, placementID, InterstitialManager.session, "settings_loaded");
			config = c;
			// Boolean.parseBoolean yields true only for a case-insensitive "true", so a missing or
			// other can_close value blocks the back key until the video completes.
			canGoBack = Boolean.parseBoolean(config.get("can_close"));
			loadAds();
		}
		@Override
		public void error(String error) {
			report(sdkv, placementID, error, "settings_load_error");
			config = new HashMap<String, String>();
			config.put("progress_type", "bar");
			config.put("progress_color", "41adde");
			config.put("progress_delay", "0");							
			config.put("button_color", "ffffff");
			config.put("button_text", "Install");
			// A width or height of -1 makes initInstall use wrap-content for the install button.
			config.put("button_width", "-1");
			config.put("button_height", "-1");
			config.put("button_position", "bottomright");
			config.put("can_close", "true");
			config.put("close_delay", "0");
			config.put("show_close", "true");				
			config.put("close_button_position", "topleft");
			config.put("video_length", "30");
			loadAds();
		}
	};		

	/* *********************************************************************************************************
	 * ****************************************Ad Manager******************************************************
	 * *********************************************************************************************************
	 */
	
	private void loadAds(){
		// The ads manager calls back into either loaded or error; both paths end the activity when
		// no ad can be shown.
		FullscreenAdsManager.getInstance().getAdList(this, placementID, new AdsManager.AdListener() {
			
			@Override
			public void loaded(ArrayList<AppnextAd> ads) {
				adsList = ads;
				
				// The first try skips ads already marked as shown; if every ad has been shown, the
				// shown list is cleared and the first ad is taken again.
				currentAd = FullscreenAdsManager.getInstance().getFirst(placementID);
				if (currentAd == null){
					FullscreenAdsManager.getInstance().clearShownList();
					currentAd = FullscreenAdsManager.getInstance().getFirst(placementID);
				}
				
				if (currentAd == null){
					onError("No ads");
					report(sdkv, placementID, "", "error_activity_no ads");
					finish();
					return;
				} else {
					// Marks this banner as shown so the next launch for the placement picks a
					// different ad first.
					FullscreenAdsManager.getInstance().setShown(currentAd.getBannerID());
				}
				
				textureView = new TextureView(FullscreenActivity.this);				
				videoLayout.addView(textureView);				
				textureView.getLayoutParams().height = LayoutParams.MATCH_PARENT;
				// Fills the height and wraps the width, so the video is sized by height inside
				// videoLayout.
				textureView.getLayoutParams().width = LayoutParams.WRAP_CONTENT;				
				
				// set listener
				textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
					
					@Override
					public void onSurfaceTextureAvailable(SurfaceTexture st, int arg1, int arg2) {
						// Whenever a surface becomes available, the existing player is reattached
						// to it instead of a second player being created; the null check keeps a
						// single MediaPlayer per activity.
						report(sdkv, placementID, InterstitialManager.session, "textureView_loaded");
						if (mMediaPlayer == null) {
							AppnextHelperClass.log("onSurfaceTextureAvailable");
							initMediaPlayer(st);
						} else {
							AppnextHelperClass.log("mMediaPlayer not null");
							mMediaPlayer.setSurface(new Surface(st));
						}					
					}
					@Override
					public void onSurfaceTextureSizeChanged(SurfaceTexture arg0, int arg1, int arg2) {}
					@Override
					public boolean onSurfaceTextureDestroyed(SurfaceTexture arg0) {return true;}
					@Override
					public void onSurfaceTextureUpdated(SurfaceTexture arg0) {}
				});
				
				// check status:
				if(textureView.isAvailable()){
					// The listener only fires for future availability, so a surface that already
					// exists is handled here by the same branching.
					AppnextHelperClass.log("isAvailable onSurfaceTextureAvailable");
					if (mMediaPlayer == null) {
						initMediaPlayer(textureView.getSurfaceTexture());
					} else {
						AppnextHelperClass.log("mMediaPlayer not null");
						mMediaPlayer.setSurface(new Surface(textureView.getSurfaceTexture()));
					}					
				}
			}
			
			@Override
			public void error(String error) {
				report(sdkv, placementID, error, "error_loading ads");
				if (InterstitialManager.getOnAdError() != null){
					InterstitialManager.getOnAdError().adError(error);
				}
				finish();
			}
		});
	}
	
	@Override
	protected void postView(AppnextAd ad, AppnextCK.IMarket market){
		// The ad is wrapped in an InterstitialAd copy so that the vid suffix changes only the
		// copy's URL.
		InterstitialAd iad = new InterstitialAd(ad);
		iad.setUrlApp(iad.getUrlApp() + "&vid=" + sdkv);
		super.postView(iad, new AppnextCK.IMarket() {
			
			@Override
			public void onMarket(String url) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Reveals the install button only once a store link has been resolved; the
						// callback may run off the UI thread, so the change is posted to it.
						installView.setVisibility(View.VISIBLE);
					}
				});
			}
			
			@Override
			public void error(String error) {
				try {
					// Reports the URL without the vid suffix, joined to the error by "---" and
					// URL-encoded; an encoding failure is dropped silently.
					report(sdkv, placementID, URLEncoder.encode(new InterstitialAd(ad).getUrlApp() + "---" + error,"UTF-8"), "broken_link");
				} catch (UnsupportedEncodingException ube) {}
			}
		});
	}

	
	private void initMediaPlayer(SurfaceTexture s) {				
		AppnextHelperClass.log("initMediaPlayer");		
		
		// The video_length setting is passed through to choose which video URL of the ad is used.
		String videoUrl = FullscreenAdsManager.getInstance().getVideoUrl(currentAd, config.get("video_length"));
		// The cache file name is the last path segment with any query removed; for example
		// ".../v/clip.mp4?t=1" becomes "clip.mp4".
		String videoName = videoUrl.substring(videoUrl.lastIndexOf("/") + 1);
		if (videoName.contains("?")) {
			videoName = videoName.substring(0, videoName.indexOf("?"));
		}
		File videoFile = new File(getFilesDir().getAbsolutePath() + "/data/appnext/videos/" + videoName);
		Uri uri;
		// A copy previously saved in the app's files directory is preferred; otherwise the player
		// streams from the remote URL.
		if (videoFile.exists()) {
			uri = Uri.parse(getFilesDir().getAbsolutePath() + "/data/appnext/videos/" + videoName); // local file
			AppnextHelperClass.log("playing video " + uri.getPath());
			report(sdkv, placementID, "", "playing video from file");
		} else {
			uri = Uri.parse(videoUrl); // location from web
			report(sdkv, placementID, "", "playing video from web");
			AppnextHelperClass.log("playing video from web: " + videoUrl);
			AppnextHelperClass.log("file not found: " + videoFile.getAbsolutePath());
		}
		 
		try {					
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(FullscreenActivity.this, uri);
			mMediaPlayer.setSurface(new Surface(s));			
			// Preparation is asynchronous, so views, volume and playback are set up only in the
			// prepared listener.
			mMediaPlayer.prepareAsync();								
			
			AppnextMediaPlayer.getInstance().setPrepared(false);			
			
			mMediaPlayer.setOnPreparedListener (new MediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer arg0) {
					prepareVideo();
				}
			});
			
			mMediaPlayer.setOnCompletionListener (new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer arg0) {
					// These guards ignore a completion that arrives with no player, at position 0,
					// with zero duration, or after the first handled completion.
					if (mMediaPlayer == null){
						return;
					}
					if (mMediaPlayer.getCurrentPosition() == 0){
						return;
					}
					if (mMediaPlayer.getDuration() == 0){
						return;
					}
					if (finished){
						return;
					}
					AppnextHelperClass.log("onCompletion. " + mMediaPlayer.getCurrentPosition() + "/" + mMediaPlayer.getDuration());												
					finished = true;
					// The end page is shown before the video-ended callback runs, and back is
					// re-enabled because the video can no longer be skipped.
					showVideoEnded();
					if (InterstitialManager.getOnVideoEndedCallback() != null){
						InterstitialManager.getOnVideoEndedCallback().videoEnded();
					}
					canGoBack = true;
					report(sdkv,placementID, InterstitialManager.session, "video_ended");					
				}
			});
			
			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer arg0, int what, int extra) {
					// This one what/extra pair is swallowed without a report; returning true here,
					// and below, stops the player from also calling the completion listener.
					if (what == -38 && extra == 0) {
						return true;
					}
					AppnextHelperClass.log("------------------------------------------------------------------------------");
					AppnextHelperClass.log("mp error: what: " + what + " extra: " + extra);
					AppnextHelperClass.log("------------------------------------------------------------------------------");
					try {
						// Other player errors are logged and reported with the codes URL-encoded,
						// and playback is left as it is.
						report(sdkv, placementID, URLEncoder.encode("mp error: what: " + what + " extra: " + extra,"UTF-8"), "error_video");
					} catch (UnsupportedEncodingException ube) {
						report(sdkv, placementID, "", "error_video");
					}
					return true;
				}
			});
			
		} catch (Exception e) {
			// Any failure while setting up the player is reported with its message and closes the
			// activity.
			try {
				report(sdkv, placementID, URLEncoder.encode(e.getMessage(),"UTF-8"), "error_mp");
			} catch (UnsupportedEncodingException ube) {
				report(sdkv, placementID, "", "error_mp");
			}									
			finish();
		}			
	}		

	private void prepareVideo (){
		AppnextHelperClass.log("onPrepared");
		// The description carries the milliseconds between creation and the player becoming ready.
		report(sdkv, placementID, (System.currentTimeMillis() - timetoshow) + "", "play_video");
		// Overlays are created only now because they need config and, for the progress bar, the
		// duration.
		initViews();
		if (InterstitialManager.getMute()){
			mMediaPlayer.setVolume(0, 0);	
		} else {
			mMediaPlayer.setVolume(1, 1);	
		}
		
		if (progress != null){
			// The bar's maximum is the duration in milliseconds, so progress values are playback
			// positions in ms.
			progress.setMax(mMediaPlayer.getDuration());
		}
				
		// Progress indicators stay hidden until progress_delay seconds have passed; for example,
		// "2" posts this after 2000 ms.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (progress != null){
					progress.setVisibility(View.VISIBLE);
				}
				if (circle != null ){
					circle.setVisibility(View.VISIBLE);
					clockText.setVisibility(View.VISIBLE);
				}
			}
		},  Long.parseLong(config.get("progress_delay")) * 1000);
		// The close reveal is scheduled only for a positive close_delay, in seconds.
		if (Long.parseLong(config.get("close_delay")) > 0){
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					closeView.setVisibility(View.VISIBLE);					
				}
			},  Long.parseLong(config.get("close_delay")) * 1000);
		}
		
		// seek to the start both before and after starting playback
		mMediaPlayer.seekTo(0);
		// Playback starts between two seeks to the start, so it runs from the first frame.
		mMediaPlayer.start();					
		mMediaPlayer.seekTo(0);
		// The first tick runs one second after start and then reschedules itself.
		mHandler.postDelayed(tick, TICK);
		if (clockText != null){
			// Shows whole seconds by integer division; for example, a 30500 ms duration shows
			// "30".
			clockText.setText(mMediaPlayer.getDuration() / 1000 + "");
		}		
		// Records the impression only after playback has started.
		click.adImpression(currentAd);		
	}

	private void initViews() {
		// progress_type selects "bar", "clock" or "none"; any other value also leaves both
		// indicators uncreated.
		if (config.get("progress_type").equals("bar")){
			initProgressBar();
		} else if (config.get("progress_type").equals("clock")){
			initCircle();
		} else if (config.get("progress_type").equals("none")){
			
		}
		initInstall();
		initClose();
		// Runs after initInstall, because its store-link callback makes installView visible, so
		// the view must already exist.
		postView(currentAd, null);
	}
			
	@SuppressLint("RtlHardcoded")
	private void initProgressBar() {				
		progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		progress.setIndeterminate(false);
		videoLayout.addView(progress);						
		((RelativeLayout.LayoutParams)progress.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		progress.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		progress.getLayoutParams().height = convertDpToPixel(this, 4);
		((RelativeLayout.LayoutParams)progress.getLayoutParams()).setMargins(convertDpToPixel(this, 0), convertDpToPixel(this, 20), convertDpToPixel(this, 0), convertDpToPixel(this, 0));
		
		ShapeDrawable pgDrawable = new ShapeDrawable(new RoundRectShape(new float[] {5, 5, 5, 5, 5, 5, 5, 5}, null, null));
        // A missing color falls back to the default, and a leading '#' is added when absent, so
        // "41adde" becomes "#41adde" for Color.parseColor.
        String colorS = config.get("progress_color");
        if ( colorS == null ) {
        	colorS = "41adde";
        }
        if ( !colorS.startsWith("#") ) {
        	colorS = "#" + colorS;
        }
        pgDrawable.getPaint().setColor(Color.parseColor(colorS));
        // Clipping the rounded shape from the left draws only the filled fraction set by the
        // progress level.
        ClipDrawable progressDrawable = new ClipDrawable(pgDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        progress.setProgressDrawable(progressDrawable);		
        progress.setBackgroundColor(Color.parseColor("#959595"));
        // Hidden until the progress_delay runnable reveals it.
        progress.setVisibility(View.GONE);
	}
	
	private void initCircle(){
		String circleColor = config.get("progress_color");
		if ( circleColor == null ) {
        	circleColor = "41adde";
        }
        if ( !circleColor.startsWith("#") ) {
        	circleColor = "#" + circleColor;
        }
		// The circle uses the same color normalization as the progress bar.
		circle = new Circle(this, null, circleColor);
		videoLayout.addView(circle);						
		((RelativeLayout.LayoutParams)circle.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		circle.getLayoutParams().width = convertDpToPixel(this, 32);
		circle.getLayoutParams().height = convertDpToPixel(this, 32);
		((RelativeLayout.LayoutParams)circle.getLayoutParams()).setMargins(convertDpToPixel(this, 12), convertDpToPixel(this, 12), convertDpToPixel(this, 12), convertDpToPixel(this, 12));
		
		clockText = new TextView(this);
		clockText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		clockText.setTextColor(Color.parseColor(circleColor));
		// The label sits over the circle with the same bottom alignment and 12 dp margins,
		// centered within its own 30x34 dp box.
		videoLayout.addView(clockText);						
		clockText.getLayoutParams().width = convertDpToPixel(this, 30);
		clockText.getLayoutParams().height = convertDpToPixel(this, 34);
		((RelativeLayout.LayoutParams)clockText.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		((RelativeLayout.LayoutParams)clockText.getLayoutParams()).setMargins(convertDpToPixel(this, 12), convertDpToPixel(this, 12), convertDpToPixel(this, 12), convertDpToPixel(this, 12));
		clockText.setGravity(Gravity.CENTER);
		// Both start hidden and are shown together by the progress_delay runnable.
		clockText.setVisibility(View.GONE);
		circle.setVisibility(View.GONE);
	}
	
	private void initClose(){
		closeView = new RelativeLayout(this);
		videoLayout.addView(closeView);
		closeView.getLayoutParams().width = RelativeLayout.LayoutParams.WRAP_CONTENT;		
		closeView.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		closeView.setPadding(convertDpToPixel(this, 5), convertDpToPixel(this, 5), convertDpToPixel(this, 5), convertDpToPixel(this, 5));
		((RelativeLayout.LayoutParams)closeView.getLayoutParams()).setMargins(convertDpToPixel(this, 15), convertDpToPixel(this, 15), convertDpToPixel(this, 15), convertDpToPixel(this, 15));
		
		Button close = new Button(this);
		closeView.addView(close);
		// The close icon is an embedded base64 image that is decoded into a bitmap.
		byte[] decodedString = Base64.decode(Data.getImage("close"), Base64.DEFAULT);
        Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        close.setBackgroundDrawable(new BitmapDrawable(this.getResources(), decodedBitmap));
		close.getLayoutParams().width = convertDpToPixel(this, 25);		
		close.getLayoutParams().height = convertDpToPixel(this, 25);
		
		String position;
		// "topleft" and any unrecognized value add no rule, which leaves the view at the top-left
		// corner.
		position = config.get("close_button_position").toLowerCase(Locale.getDefault());
		if (position.equals("topleft")){
			
		} else if (position.equals("top")){
			((RelativeLayout.LayoutParams)closeView.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
		} else if (position.equals("topright")){
			((RelativeLayout.LayoutParams)closeView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		} else if (position.equals("left")){
			((RelativeLayout.LayoutParams)closeView.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
		} else if (position.equals("center")){
			((RelativeLayout.LayoutParams)closeView.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
		} else if (position.equals("right")){
			((RelativeLayout.LayoutParams)closeView.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
			((RelativeLayout.LayoutParams)closeView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		} else if (position.equals("bottomleft")){
			((RelativeLayout.LayoutParams)closeView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		} else if (position.equals("bottom")){
			((RelativeLayout.LayoutParams)closeView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			((RelativeLayout.LayoutParams)closeView.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
		} else if (position.equals("bottomright")){
			((RelativeLayout.LayoutParams)closeView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			((RelativeLayout.LayoutParams)closeView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		
		// With show_close false the close control is hidden but still keeps its place in the
		// layout.
		if (!Boolean.parseBoolean(config.get("show_close"))){
			closeView.setVisibility(View.INVISIBLE);
		}
					
		// The button and its padded container both close the ad, which enlarges the tap area; each
		// reports, notifies the close callback and finishes.
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				report(sdkv, placementID, InterstitialManager.session, "ad_closed");
				onClose();
				finish();
			}
		});
		
		closeView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				report(sdkv, placementID, InterstitialManager.session, "ad_closed");
				onClose();
				finish();
			}
		});
	}
	
	private void initInstall(){
		installView = new RelativeLayout(this);
		videoLayout.addView(installView);
		installView.getLayoutParams().width = RelativeLayout.LayoutParams.WRAP_CONTENT;		
		installView.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		installView.setPadding(convertDpToPixel(this, 5), convertDpToPixel(this, 5), convertDpToPixel(this, 5), convertDpToPixel(this, 5));
		((RelativeLayout.LayoutParams)installView.getLayoutParams()).setMargins(convertDpToPixel(this, 15), convertDpToPixel(this, 15), convertDpToPixel(this, 15), convertDpToPixel(this, 15));
		
		Button install = new Button(this);
		// The text set through the manager overrides the configured text when it is not empty.
		install.setText(config.get("button_text"));
		if (!InterstitialManager.getButtonText().equals("")){
			install.setText(InterstitialManager.getButtonText());
		}
		installView.addView(install);
		
		// Outer and inner radii with a 4 px inset draw a rounded outline, not a filled button.
		ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(new float[] {20, 20, 20, 20, 20, 20, 20, 20},new RectF(4,4,4,4),new float[] {20, 20, 20, 20, 20, 20, 20 ,20}));
		
		String installColor = config.get("button_color");
		// A non-empty manager color overrides button_color; the result gets the same null fallback
		// and '#' prefix as the progress color.
		if (!InterstitialManager.getButtonColor().equals("")){
			installColor = InterstitialManager.getButtonColor();
		}
		
		if ( installColor == null ) {
        	installColor = "ffffff";
        }
        if ( !installColor.startsWith("#") ) {
        	installColor = "#" + installColor;
        }
		
		shape.getPaint().setColor(Color.parseColor(installColor));
		install.setBackgroundDrawable(shape);
		install.setTypeface(null, Typeface.BOLD);
		// The text uses the same color as the outline.
		install.setTextColor(Color.parseColor(installColor));
		install.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		install.setPadding(convertDpToPixel(this, 15), convertDpToPixel(this, 5), convertDpToPixel(this, 15), convertDpToPixel(this, 5));
		
		// These parse the strings without checks, so button_width and button_height must be
		// integers; any value other than -1 is treated as dp.
		int installWidth = Integer.parseInt(config.get("button_width"));
		int installHeight = Integer.parseInt(config.get("button_height"));
		
		// a configured size of -1 means wrap content
		if (installWidth == -1){
			install.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
		} else {
			install.getLayoutParams().width = convertDpToPixel(this, installWidth);
		}
		
		if (installHeight == -1){
			install.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
		} else {
			install.getLayoutParams().height = convertDpToPixel(this, installHeight);
		}
		
		String position;
		// Uses the same position mapping as the close button; "topleft" and unknown values keep
		// the top-left corner.
		position = config.get("button_position").toLowerCase(Locale.getDefault());
		if (position.equals("topleft")){
			
		} else if (position.equals("top")){
			((RelativeLayout.LayoutParams)installView.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
		} else if (position.equals("topright")){
			((RelativeLayout.LayoutParams)installView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		} else if (position.equals("left")){
			((RelativeLayout.LayoutParams)installView.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
		} else if (position.equals("center")){
			((RelativeLayout.LayoutParams)installView.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
		} else if (position.equals("right")){
			((RelativeLayout.LayoutParams)installView.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
			((RelativeLayout.LayoutParams)installView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		} else if (position.equals("bottomleft")){
			((RelativeLayout.LayoutParams)installView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		} else if (position.equals("bottom")){
			((RelativeLayout.LayoutParams)installView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			((RelativeLayout.LayoutParams)installView.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
		} else if (position.equals("bottomright")){
			((RelativeLayout.LayoutParams)installView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			((RelativeLayout.LayoutParams)installView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		
		install.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clicks on the video page always target the ad being played.
				adClick(currentAd);
			}
		});

		installView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				adClick(currentAd);
			}
		});
		installView.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		currentFunction();		
	}
	
	/**
	 * Runs every TICK ms while playing: it animates the indicators toward the current position,
	 * updates the countdown and reschedules itself.
	 */
	Runnable tick = new Runnable() {
		
		@Override
		public void run() {
			AppnextHelperClass.log("tick");
			if (mMediaPlayer == null){
				return;
			}
			AppnextHelperClass.log(mMediaPlayer.getCurrentPosition() + " of " + mMediaPlayer.getDuration());
			if (progress != null){					
				// Animates when the bar lags the player, and also at position 0 or below so the
				// bar still moves before playback advances.
				if ((progress.getProgress() != mMediaPlayer.getCurrentPosition()) || (mMediaPlayer.getCurrentPosition() <= 0)){														
					// The +1 makes the target differ from the stored progress, so an animation
					// still runs at position 0.
					ObjectAnimator animation = ObjectAnimator.ofInt(progress, "progress", mMediaPlayer.getCurrentPosition()+1); // animate towards the current playback position
			    	animation.setDuration(TICK); //in milliseconds
			        animation.setInterpolator(new LinearInterpolator());
			        animation.start();	
				}
			}
			if (circle != null){
				// Maps the remaining fraction to degrees; for example, 15000 of 30000 ms gives 360
				// - 0.5 * 360 = 180.
				CircleAngleAnimation animation = new CircleAngleAnimation(circle, (int) (360 - (((float)mMediaPlayer.getCurrentPosition() / mMediaPlayer.getDuration() ) * 360)));
			    animation.setDuration(TICK);
				
				circle.startAnimation(animation);							
			}
			// Rescheduling stops once the position reaches the duration or finished is set; pause
			// and destroy also remove pending ticks.
			if (mMediaPlayer.getCurrentPosition() < mMediaPlayer.getDuration()) {
				if (clockText != null){
					clockText.setText((mMediaPlayer.getDuration() - mMediaPlayer.getCurrentPosition()) / 1000 + "");
				}
				if (finished == false){
					mHandler.postDelayed(tick, TICK);
				}
			}
			// Once playback has advanced, any pending loader or auto-finish runnables are
			// cancelled and the click mask is removed.
			if (mMediaPlayer.getCurrentPosition() > 0) {
				mHandler.removeCallbacks(progressbarRunnable);
				mHandler.removeCallbacks(killActivityRunnable);
				hideClickMask();
			}
		}
	};
	
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled", "InlinedApi" })
	protected void showVideoEnded() {
		// The end page covers the whole main layout, over the video and its overlays.
		thankYouWeb = new WebView(this);
		mainLayout.addView(thankYouWeb);
		thankYouWeb.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		thankYouWeb.getLayoutParams().height = LayoutParams.MATCH_PARENT;
				
		thankYouWeb.getSettings().setJavaScriptEnabled(true);
		thankYouWeb.getSettings().setAllowFileAccess(false);
		thankYouWeb.getSettings().setAppCacheEnabled(true);
		thankYouWeb.getSettings().setDomStorageEnabled(true);
		thankYouWeb.getSettings().setDatabaseEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			// Mixed-content settings exist only from Lollipop, so older versions keep their
			// default.
			thankYouWeb.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		thankYouWeb.setWebChromeClient(new WebChromeClient());
		// The page calls back into WebAppInterface through this bridge name.
		thankYouWeb.addJavascriptInterface(new WebAppInterface(this), "Appnext");
		final String pageUrl = "https://cdn.adsdk.example/tools/sdk/rewarded/v14/index.html";
		final String pageHost = Uri.parse(pageUrl).getHost();
		thankYouWeb.setWebViewClient(new WebViewClient(){
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("http")){
					Uri target = Uri.parse(url);
					// HTTPS links on the end page's own host load inside the WebView; every other
					// http or https link goes to an external viewer.
					if ("https".equalsIgnoreCase(target.getScheme()) && pageHost != null && pageHost.equalsIgnoreCase(target.getHost())){
						view.loadUrl(url);
						return true;
					}
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, target);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} catch (Exception e) {}
					return true;
				}
				// Non-http URLs are left to the default handling.
				return super.shouldOverrideUrlLoading(view, url);
			}

		});
		thankYouWeb.loadUrl(pageUrl);
	}

	@Override
	public void onBackPressed() {
		// While back is blocked the press is ignored entirely, with no report and no close
		// callback.
		if (!canGoBack){
			return;
		}
		if (mMediaPlayer != null){
			if (finished == false){
				// The close is labelled by whether the video had finished, and the current
				// position in ms is sent as the description.
				report(sdkv, placementID, mMediaPlayer.getCurrentPosition() + "", "video_closed_back");
			} else {
				report(sdkv, placementID, mMediaPlayer.getCurrentPosition() + "", "video_closed_back_page2");
			}
			// A position of 0 also counts as closing before play, with the elapsed ms since
			// creation.
			if (mMediaPlayer.getCurrentPosition() == 0){
				report(sdkv, placementID, (System.currentTimeMillis() - timetoshow) + "", "video_closed_before_play");
			}
		} else {
			report(sdkv, placementID, (System.currentTimeMillis() - timetoshow) + "", "video_closed_before_play");
		}		
		onClose();
		super.onBackPressed();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		currentFunction();
		// Stops the tick so no pending tick runs while paused; onResume reposts it.
		mHandler.removeCallbacks(tick);
		if (mMediaPlayer != null){			
			mMediaPlayer.pause();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		currentFunction();
		if (mMediaPlayer != null){
			// After completion the end page stays, and the video is not restarted.
			if (finished){
				return;
			}
			hideClickMask();
			mMediaPlayer.start();	
			// The tick is reposted only when playback has already advanced; before that the tick
			// posted by prepareVideo is the one in use.
			if (mMediaPlayer.getCurrentPosition() > 0){
				mHandler.postDelayed(tick, TICK);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		currentFunction();
		// A null token removes every pending runnable, including tick and the delayed reveals, so
		// none of them touches released views or the player.
		mHandler.removeCallbacksAndMessages(null);
		// Asks the ads manager to update the placement's ads now that this display is over.
		FullscreenAdsManager.getInstance().forceUpdate(getApplicationContext(), placementID);
		if (mMediaPlayer != null){			
			mMediaPlayer.release();			
		}
		if (thankYouWeb != null){
			mainLayout.removeView(thankYouWeb);
			// The WebView is detached before being destroyed.
			thankYouWeb.destroy();
		}
	}
	
	/**
	 * Handles clicks from the end page; data is ad JSON, and a non-empty "vid" field is appended
	 * to the ad URL, while a missing field or bad JSON leaves the ad unchanged.
	 */
	private void adClick(String data){
		AppnextAd ad = FullscreenAdsManager.getInstance().parseAd(data);
		try {
			String vid = new JSONObject(data).getString("vid");
			if (!vid.equals("")){								
				InterstitialAd iad = new InterstitialAd(ad);
				iad.setUrlApp(iad.getUrlApp() + "&vid=" + vid);
				ad = iad;
			}
		} catch (Exception e) {}			
		// A click on the same package as the video ad is reported as page2; any other package is
		// reported as an additional ad.
		if (currentAd.getAdPackage().equals(ad.getAdPackage())){
			report(sdkv, getVid(data), placementID, InterstitialManager.session, "install_clicked_page2");
		} else {
			report(sdkv, getVid(data), placementID, InterstitialManager.session, "install_clicked_additional");
		}										
		doClick(ad,this);
	}
	
	private void adClick(AppnextAd ad){
		// Clicks on the video page carry this file's vid value.
		report(sdkv, placementID, InterstitialManager.session, "install_clicked_page1");
		InterstitialAd iad = new InterstitialAd(ad);
		iad.setUrlApp(iad.getUrlApp() + "&vid=" + sdkv);
		doClick(iad,this);
	}
	
	@Override
	protected void doClick(AppnextAd ad, AppnextCK.IMarket market) {
		// A null ad is ignored, so no mask, callback or click is sent.
		if (ad == null){
			return;
		}
		// Bridge calls from the page arrive off the UI thread, so the loader mask is posted to it.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				showClickMask(mainLayout, Base64.decode(Data.getImage("loader"), Base64.DEFAULT));
			}
		});
		// Stored before the base click runs, because its result reaches onMarket or error, which
		// read clickedAd.
		this.clickedAd = ad;
		if (InterstitialManager.getOnAdClicked() != null){
			InterstitialManager.getOnAdClicked().adClicked();
		}
		super.doClick(ad, market);
	}
	
	/**
	 * Shows the loader mask and ends the activity 3000 ms later unless tick cancels it first,
	 * which tick does once playback has advanced.
	 */
	private Runnable progressbarRunnable = new Runnable() {
		
		@Override
		public void run() {			
			showClickMask(mainLayout, Base64.decode(Data.getImage("loader"), Base64.DEFAULT));
			mHandler.postDelayed(killActivityRunnable, 3000);
		}
	};
	private Runnable killActivityRunnable = new Runnable() {
		
		@Override
		public void run() {
			finish();			
		}
	};	
	
	@Override
	public void onMarket(String url) {
		hideClickMask();
		
		try {
			// When the resolved URL does not contain the clicked package, the server is notified;
			// any failure in that check is ignored.
			if ((clickedAd != null) && !url.contains(clickedAd.getAdPackage())){
				click.serverNotify("", clickedAd.getBannerID(), placementID, sdkv, "SetROpenV1");
			}
		} catch (Exception e) {}
		
		new InterstitialService(clickedAd.getAdPackage(),url,AppnextHelperClass.getCookie("admin.adsdk.example","applink"),clickedAd.getBannerID(),placementID,sdkv, new DownloadReceiver(new Handler())).doConnection(getApplicationContext());
		
		// Opens the resolved URL in a new task, and reports cannot_open_market with the encoded
		// URL if no activity can handle it.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		try {
			startActivity(intent);						
		} catch (Exception e) {
			try {
				report(sdkv, placementID, URLEncoder.encode(url,"UTF-8"), "cannot_open_market");
			} catch (UnsupportedEncodingException e1) {}						
		}
	}

	/**
	 * Called when the click URL does not resolve: it notifies the server, reports a broken link,
	 * then falls back to the store's details page for the clicked package.
	 */
	@Override
	public void error(String error) {
		hideClickMask();
		
		// manual out click
		click.serverNotify(AppnextHelperClass.getCookie("admin.adsdk.example","applink"), clickedAd.getBannerID(), placementID, sdkv, "SetDOpenV1");
		
		try {
			report(sdkv, placementID, URLEncoder.encode(new InterstitialAd(clickedAd).getUrlApp() + " " + error,"UTF-8"), "broken_link");
		} catch (UnsupportedEncodingException e1) {}
		
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);														
			// This uses the market: scheme with the package id, and any failure to open it is
			// ignored.
			intent.setData(Uri.parse("market://details?id=" + clickedAd.getAdPackage()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Exception e) {}		
	}
	
	private void onClose(){
		if (InterstitialManager.getOnAdClosedCallback() != null){
			InterstitialManager.getOnAdClosedCallback().onAdClosed();
		}
	}
	
	private void report(String tid, String placementID, String description, String action){
		// Prefixes each action with the ad type; for example, "ad_closed" with type 1 is sent as
		// "FULLSCREEN_ad_closed".
		AppnextHelperClass.report(tid, placementID, description, (type == 1 ? "FULLSCREEN_" : "REWARDED_") + action);
	}
	
	/**
	 * Same prefixing as above, with an extra vid argument taken from the clicked ad data.
	 */
	private void report(String tid, String vid, String placementID, String description, String action){
		AppnextHelperClass.report(tid, vid, placementID, description, (type == 1 ? "FULLSCREEN_" : "REWARDED_") + action);
	}
	
	private void currentFunction(){
	 }
	
	/**
	 * JavaScript bridge for the end page; every method here runs when page script calls it, and
	 * adsList and currentAd are filled in before the page loads.
	 */
	public class WebAppInterface {
	    Context mContext;
		
		WebAppInterface(Context c) {
			mContext = c;
		}
		
		@JavascriptInterface
		public int getAdCount() {	
			AppnextHelperClass.log("getAdCount");
			// Gives the page the size of the list it then walks with getAdAt; the index is not
			// range-checked.
			return adsList.size();
		}
		
		@JavascriptInterface
		public String getAdAt(int i) {
			AppnextHelperClass.log("getAdAt " + i);
			// Returns the i-th ad serialized as JSON by the ads manager.
			return FullscreenAdsManager.getInstance().getAdJSON(adsList.get(i));
		}
		
		@JavascriptInterface
		public void ready(String s){
			AppnextHelperClass.log("ready");
		}
		
		@JavascriptInterface
		public String getDeviceDetails() {
			AppnextHelperClass.log("getDeviceDetails");
			calculateScreenSize();
			// Reports window size in dp as strings: calculateScreenSize runs first, then each
			// pixel size is divided by density, so 1080 px at density 3.0 gives "360.0".
			return  "{\"windowHeight\":\"" + screenHeight / getResources().getDisplayMetrics().density + "\",\"windowWidth\":\"" + screenWidth  / getResources().getDisplayMetrics().density + "\"}";
		}				
		
		@JavascriptInterface
		public void noapps(){
			// The page reports that it has no ads to show; this raises the error callback and
			// closes the activity.
			AppnextHelperClass.log("noapps");
			if (InterstitialManager.getOnAdError() != null){
				InterstitialManager.getOnAdError().adError("No ads.");
			}
			finish();
		}
		
		@JavascriptInterface
		public void click(String ad){
			AppnextHelperClass.log("click " + ad);
			// The raw ad JSON from the page goes to the string overload of adClick.
			adClick(ad);
		}
		
		@JavascriptInterface
		public void pre_click(String ad){
			AppnextHelperClass.log("pre_click " + ad);
		}
		
		@JavascriptInterface
		public void close_appwall(){
			AppnextHelperClass.log("close_appwall");
			// Closing from the end page reports video_closed_page2 and runs the same close
			// callback as the back key.
			report(sdkv, placementID, InterstitialManager.session, "video_closed_page2");
			onClose();
			finish();
		}
		
		@JavascriptInterface
		public String getParameter(String k){
			AppnextHelperClass.log("getParameter " + k);
			if (k.equals("id")){
				return placementID;
			}
			if (k.equals("btitle")){
				return InterstitialManager.getButtonText();
			}
			if (k.equals("bcolor")){
				return InterstitialManager.getButtonColor();
			}
			if (k.equals("runcached")){
				// Gives the banner id of the ad that was played.
				return currentAd.getBannerID() + "";
			}
			if (k.equals("type")){
				return "full_screen";
			}
			if (k.equals("tid")){
				return sdkv;
			}
			if (k.equals("dev")){
				return "false";
			}
			
			return "";
		}
		
		@JavascriptInterface
		public String getParams(String k){
			AppnextHelperClass.log("getParameter " + k);
			// Alias for getParameter that returns the same value.
			return getParameter(k);
		}
		
		@JavascriptInterface
		public void log(String s){
			AppnextHelperClass.log(s);
		}
	}
}
