/*
 * Binds a list of DailyCredit entries to rows of the daily_credit_offer layout. getView inflates a
 * row only when no recycled view is offered, keeping its three child views in a ViewHolder stored
 * as the row's tag, then refills duration, taken marker and price on every call.
 */
package com.belnotix.ninja.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnotix.ninja.R;
import com.belnotix.ninja.datamodels.DailyCredit;
import com.belnotix.ninja.datamodels.Enums;

import java.util.ArrayList;

public class DailyCreditsListAdapter extends BaseAdapter {
	
	/**
	 * The caller's list itself, not a copy, so getCount and getView follow its current contents.
	 */
	private ArrayList<DailyCredit> list;
	private Context ctx;

	private SharedPreferences sharedPreferences;
	LayoutInflater inflater;
	
	public DailyCreditsListAdapter(Context ctx, ArrayList<DailyCredit> list){
		super();
		
		this.ctx = ctx;
		this.list = list;
		inflater = LayoutInflater.from(ctx);

		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());

	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so they do not stay with an item across insertions or
		// removals.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder=null;
		View row = null;
		
		if(convertView==null){
			
			holder = new ViewHolder();
			row = inflater.inflate(R.layout.daily_credit_offer, parent, false);
			
			holder.durationTV = (TextView) row.findViewById(R.id.daily_list_item_duration);
			holder.priceTV = (TextView) row.findViewById(R.id.dailycredits_amnt1);
			holder.icon = (ImageView) row.findViewById(R.id.dailycredits_status);
			
			row.setTag(holder);
		}
		else{
			holder = (ViewHolder) convertView.getTag();
			row = convertView;
		}
		
		holder.durationTV.setText(list.get(position).getDuration());
		// Both branches set visibility because a recycled row keeps the previous item's state; a
		// TAKEN row reused for another status would otherwise keep its icon.
		if(list.get(position).getStatus() == Enums.dailyCreditTypes.TAKEN){
			holder.icon.setVisibility(View.VISIBLE);
		}else{
			holder.icon.setVisibility(View.GONE);
		}
		
		// The prefix is read from the default shared preferences on each bind; when "amount_type"
		// is unset it is empty and only the value shows.
		holder.priceTV.setText(sharedPreferences.getString("amount_type", "") + list.get(position).getValue());
		
		return row;
	}

	class ViewHolder{
		
		TextView durationTV, priceTV;
		ImageView icon;
	}
}
