/*
 * Lists in-progress offers as rows of list_item_in_progress, showing image, name, short
 * description, subtext and a value prefixed with the "amount_type" preference. Rows reuse inflated
 * views through a ViewHolder tag, and each bind puts a click listener on the whole row. Tapping a
 * row sends the same ten extras, from type and id to title, to AppRetentionActivity for RETAIN
 * offers or OfferDetailActivity for the rest, then applies the pull_in_top enter animation.
 */
package com.belnotix.ninja.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnotix.ninja.AppRetentionActivity;
import com.belnotix.ninja.OfferDetailActivity;
import com.belnotix.ninja.R;
import com.belnotix.ninja.datamodels.Enums;
import com.belnotix.ninja.datamodels.Offer;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class InProgressAdapter extends BaseAdapter {

	Context ctx;
	/**
	 * The caller's list, not a copy; positions handed to getView index straight into it.
	 */
	ArrayList<Offer> offersList;
	LayoutInflater inflater;
	private SharedPreferences sharedPreferences;

	ImageLoader imgLoader;

	public InProgressAdapter(Context ctx, ArrayList<Offer> offersList ){
		super();

		this.ctx = ctx;
		this.offersList = offersList;
		inflater = LayoutInflater.from(ctx);
		// One ImageLoader instance is fetched once and reused for every row's thumbnail.
		imgLoader = ImageLoader.getInstance();

		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());

	}

	@Override
	public int getCount() {
		return offersList.size();
	}

	@Override
	public Object getItem(int position) {
		return offersList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder=null;
		View row = null;

		if(convertView==null){
			holder = new ViewHolder();
			row = inflater.inflate(R.layout.list_item_in_progress, parent, false);


			holder.thumbnail = (ImageView) row.findViewById(R.id.in_progresss_icon);
			holder.title = (TextView) row.findViewById(R.id.in_progress_title);
			holder.description = (TextView) row.findViewById(R.id.in_progress_description);
			holder.subtext = (TextView) row.findViewById(R.id.in_progress_cation);
			holder.value = (TextView) row.findViewById(R.id.in_progress_text);

			row.setTag(holder);

		}
		else{
			holder = (ViewHolder) convertView.getTag();
			row = convertView;
		}

		// Called on every bind, recycled rows included, so the thumbnail follows the offer now at
		// this position.
		imgLoader.displayImage(offersList.get(position).getOfferImageUrl(), holder.thumbnail);
		holder.title.setText(offersList.get(position).getOfferName());
		holder.description.setText(offersList.get(position).getOfferDescription());
		holder.subtext.setText(offersList.get(position).getOfferSubtext());
		holder.value.setText(sharedPreferences.getString("amount_type", "")+""+offersList.get(position).getOfferValue());

		// A new listener per bind captures this call's position; the offer is looked up again at
		// click time, so changes to the list before the tap are what get sent.
		row.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the RETAIN type picks the retention screen; the extras are the same in both
				// branches, so a key added to one belongs in the other as well.
				if(offersList.get(position).getOfferType() == Enums.offerTypes.RETAIN){
					// ctx must be an Activity: after starting the screen it is cast to one to set
					// the transition, which throws ClassCastException for any other Context.
					ctx.startActivity(new Intent(ctx, AppRetentionActivity.class)
					.putExtra("type", offersList.get(position).getOfferType())
					.putExtra("off_id", offersList.get(position).getOfferId())
					.putExtra("steps", offersList.get(position).getOfferSteps())
					.putExtra("desc", offersList.get(position).getOfferDetailedDescription())
					.putExtra("value", offersList.get(position).getOfferValue())
					.putExtra("image", offersList.get(position).getOfferImageUrl())
					.putExtra("subtext", offersList.get(position).getOfferSubtext())
					.putExtra("link", offersList.get(position).getOfferLink())
					.putExtra("extra_val", offersList.get(position).getOfferExtraVal())
					.putExtra("title", offersList.get(position).getOfferName()));	
					((Activity)ctx).overridePendingTransition(R.anim.pull_in_top,0);
				}else{
					// Every type other than RETAIN in Enums.offerTypes lands on the detail screen.
					ctx.startActivity(new Intent(ctx, OfferDetailActivity.class)
					.putExtra("type", offersList.get(position).getOfferType())
					.putExtra("off_id", offersList.get(position).getOfferId())
					.putExtra("steps", offersList.get(position).getOfferSteps())
					.putExtra("desc", offersList.get(position).getOfferDetailedDescription())
					.putExtra("value", offersList.get(position).getOfferValue())
					.putExtra("image", offersList.get(position).getOfferImageUrl())
					.putExtra("subtext", offersList.get(position).getOfferSubtext())
					.putExtra("link", offersList.get(position).getOfferLink())
					.putExtra("extra_val", offersList.get(position).getOfferExtraVal())
					.putExtra("title", offersList.get(position).getOfferName()));	
					((Activity)ctx).overridePendingTransition(R.anim.pull_in_top, 0);
				}
				
			}
		});

		return row;
	}

	public class ViewHolder{
		ImageView thumbnail;
		TextView title, description, subtext, value;
	}
}
