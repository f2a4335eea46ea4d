/*
 * Fills a list with news items taken from JSON objects, with the position rule in getView handing
 * some rows to a native express ad of adWidth by 100. Each row layout holds both an ad container
 * and a news container, and getView shows one and hides the other, so a recycled row can switch
 * roles. News rows load the image URL without its query string, show the title, and open
 * NewsDetailActivity with image, description and title on tap.
 */
package com.belnotix.ninja.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnotix.ninja.NewsDetailActivity;
import com.belnotix.ninja.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsAdapter extends BaseAdapter {

	private final Context ctx;
	/**
	 * Width handed straight to AdSize; the height is fixed at 100 in getView.
	 */
	private final int adWidth;
	LayoutInflater inflater;
	private final ArrayList<JSONObject> mArrayList;

	public NewsAdapter( Context ctx, ArrayList<JSONObject> mArrayList, int adWidth ){
		super();
		this.ctx = ctx;
		this.mArrayList = mArrayList;
		inflater = LayoutInflater.from(ctx);
		this.adWidth = adWidth;
	}

	@Override
	public int getCount() {
		return mArrayList.size();
	}
    
	@Override
	public Object getItem(int position) {
		return mArrayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		View row;

		if ( convertView == null )
		{
			holder = new ViewHolder();
			row = inflater.inflate(R.layout.list_item_news, parent, false );


			holder.adLayout = (RelativeLayout) row.findViewById(R.id.ad_view_layout);
			holder.newsLayout = (RelativeLayout) row.findViewById(R.id.news_view);
			holder.img = (ImageView) row.findViewById(R.id.news_img);
			holder.titleTv = (TextView) row.findViewById(R.id.news_title);
			
			row.setTag( holder );
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
			row = convertView;
		}
		
		// every fourth row shows an ad instead of a news item
		int adFrequency = 4;
		// Positions 3, 7, 11 (the 4th, 8th and 12th rows) become ads; NewsFragment puts its empty
		// placeholders exactly there.
		if ((position + 1) % adFrequency == 0) {
			// Clearing first keeps a recycled ad row from stacking a second ad view, since a fresh
			// NativeExpressAdView and request are built on every bind of an ad slot.
			holder.adLayout.removeAllViews();
			holder.adLayout.setVisibility(View.VISIBLE);			
			holder.newsLayout.setVisibility(View.GONE);
	        
			NativeExpressAdView adView = new NativeExpressAdView(ctx);
			
			// AdSize takes dp values, so adWidth must be given in dp, not pixels.
			adView.setAdSize(new AdSize(adWidth, 100));
	        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	        
			AdRequest request = new AdRequest.Builder()
                .setIsDesignedForFamilies(false)
                .addTestDevice("77715D4666C6F5DE8ADB0B2B9A707136")
                .addTestDevice("850E758209CA7361C4B8184386B148B3")
                .build();

	        adView.loadAd(request);
	        holder.adLayout.addView(adView);
	        
		} else {
			
			holder.adLayout.setVisibility(View.GONE);			
			holder.newsLayout.setVisibility(View.VISIBLE);
			
			// Set only on news rows; an ad row's news container is GONE, so a listener left on it
			// from earlier use cannot be tapped.
			holder.newsLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						// Splitting on a literal '?' keeps the part before the query:
						// "a.jpg?w=200" becomes "a.jpg", and a URL with no '?' is kept whole.
						ctx.startActivity(new Intent(ctx, NewsDetailActivity.class)
							.putExtra("img", (mArrayList.get(position).getString("image").split("\\?"))[0] )
							.putExtra("desc", mArrayList.get(position).getString("description"))
							.putExtra("title", mArrayList.get(position).getString("title"))
						);
					} catch (JSONException e) {
						e.printStackTrace();
					}							
				}
			});
			
			try {
				ImageLoader.getInstance().displayImage( (((JSONObject)getItem(position)).getString("image").split("\\?"))[0] , holder.img);
				holder.titleTv.setText(((JSONObject)getItem(position)).getString("title"));
				
			} catch (JSONException e1) {
				// A missing key empties the row rather than leave the recycled row's item showing.
				holder.titleTv.setText("");
				ImageLoader.getInstance().displayImage(null, holder.img);
				e1.printStackTrace();
			}			
		}

		return row;
	}

	public class ViewHolder
	{
		RelativeLayout adLayout;
		RelativeLayout newsLayout;
		ImageView img;
		TextView titleTv;
	}
}
