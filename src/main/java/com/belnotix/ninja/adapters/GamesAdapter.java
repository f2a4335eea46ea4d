/*
 * Shows games described by JSON objects as rows of games_list_item, each with an image loaded
 * through the shared ImageLoader, a title and an install button. Rows are recycled through a
 * ViewHolder tag, and each bind reads the "image" and "title" keys and attaches a fresh click
 * listener that opens GameFullScreenActivity with the item's "url" value as the "url" extra.
 */
package com.belnotix.ninja.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnotix.ninja.GameFullScreenActivity;
import com.belnotix.ninja.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GamesAdapter extends BaseAdapter{
	
	Context ctx;
	ArrayList<JSONObject> mArrayList;
	
	
	private LayoutInflater inflater;
	
	public GamesAdapter(Context ctx, ArrayList<JSONObject> mArrayList){
		super();
		this.ctx = ctx;
		this.mArrayList = mArrayList;
		inflater = LayoutInflater.from(ctx);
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
	public View getView(int position, View convertView, ViewGroup parent) {
		
		
		ViewHolder holder;
		View row = null;
		
		if(convertView==null){
			
			holder =new ViewHolder();
			row = inflater.inflate(R.layout.games_list_item, parent, false);
			// Tagging before the lookups works because the tag is the same holder object the next
			// lines fill in.
			row.setTag(holder);
			
			holder.icon = (ImageView) row.findViewById(R.id.ad_img);
			holder.title = (TextView) row.findViewById(R.id.ad_title);
			holder.btn = row.findViewById(R.id.inst_btn);
			
			
		}
		else{
			holder = (ViewHolder) convertView.getTag();
			row = convertView;
		}
		
		try {
			ImageLoader.getInstance().displayImage(((JSONObject)getItem(position)).getString("image"), holder.icon);
			holder.title.setText(((JSONObject)getItem(position)).getString("title"));
			
			// The listener is replaced on each bind so a recycled button opens the URL of the
			// row's current item, not the item it was first made for.
			holder.btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// The URL is read at click time, not bind time; any failure here, a
						// missing key included, is swallowed and nothing opens.
						String url = ((JSONObject)getItem(position)).getString("url");
						Intent i = new Intent(ctx, GameFullScreenActivity.class).putExtra("url", url);
						ctx.startActivity(i);
					} catch (Exception e) {}					
				}
			});
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		return row;
	}
	
	public class ViewHolder{
		TextView title;
		View btn;
		ImageView icon;
	}
}
