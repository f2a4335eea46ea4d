/*
 * Binds each Offer to one recycled row layout with three alternative parts (an offer card, an ad
 * container and a link tile) and shows only the part that matches the offer's type. Tapping an
 * offer card starts an offer screen with the offer's fields as extras. Tiles and their astrology
 * sign icons instead send an "offers-home" broadcast carrying a 1-based tab position plus optional
 * click details. The adWidth given to the constructor sizes each Google ad, and the "amount_type"
 * pref prefixes every offer value.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnotix.ninja.AppRetentionActivity;
import com.belnotix.ninja.OfferDetailActivity;
import com.belnotix.ninja.R;
import com.belnotix.ninja.datamodels.Enums;
import com.belnotix.ninja.datamodels.Offer;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home offers list: normal offers, Google ad slots (AD_G), empty Facebook ad slots (AD_FB) and
 * tiles (LINK_OTHER_SCREEN) that switch Home to the Win, Quiz, Games, Astrology or News tab.
 */
public class OffersAdapter extends BaseAdapter {

	// Tile names as AllOffersFragment sets them, in the order of Home's tabs 1..5.
	private static final String[] TILES = { "win", "quiz", "games", "astrology", "news" };
	/**
	 * Index-aligned with TILES; bindTile uses the same index for the title and, plus one, for the
	 * tab position.
	 */
	private static final String[] TILE_TITLES = { "Win", "Quiz", "Games", "Astrology", "News" };
	// Sign icons in AstrologyFragment's order: sign i is astro-click i + 1.
	private static final int[] SIGNS = { R.drawable.aries, R.drawable.taurus, R.drawable.gemini, R.drawable.cancer,
			R.drawable.leo, R.drawable.virgo, R.drawable.libra, R.drawable.scorpio, R.drawable.sagittarius,
			R.drawable.capricorns, R.drawable.aquarius, R.drawable.pisces };

	Context ctx;
	ArrayList<Offer> offersList;
	LayoutInflater inflater;
	/**
	 * The width passed to AdSize for each Google ad slot, paired with a fixed height of 100.
	 */
	private final int adWidth;
	private SharedPreferences sharedPreferences;

	ImageLoader imgLoader;

	public OffersAdapter(Context ctx, ArrayList<Offer> offersList, int adWidth) {
		super();
		this.ctx = ctx;
		this.offersList = offersList;
		this.adWidth = adWidth;
		inflater = LayoutInflater.from(ctx);
		imgLoader = ImageLoader.getInstance();
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
	}

	@Override
	public int getCount() {
		// Count and ids follow offersList directly; each item's id is its position.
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
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		View row;

		// A new row looks up all its views once and stores them as its tag; a recycled row reuses
		// that holder, so every kind of row shares the same layout.
		if (convertView == null) {
			holder = new ViewHolder();
			row = inflater.inflate(R.layout.list_item_offer, parent, false);

			holder.offerLayout = row.findViewById(R.id.offer_view);
			holder.thumbnail = (ImageView) row.findViewById(R.id.offer_icon);
			holder.title = (TextView) row.findViewById(R.id.offer_title);
			holder.description = (TextView) row.findViewById(R.id.offer_description);
			holder.count = (TextView) row.findViewById(R.id.offer_count);
			holder.value = (TextView) row.findViewById(R.id.offer_value);
			holder.adLayout = (RelativeLayout) row.findViewById(R.id.ad_view_layout);
			holder.linkLayout = row.findViewById(R.id.link_view);
			holder.linkTitle = (TextView) row.findViewById(R.id.link_title);
			holder.linkImage = (ImageView) row.findViewById(R.id.link_image);
			holder.linkDesc = (TextView) row.findViewById(R.id.link_desc);
			holder.signsScroll = row.findViewById(R.id.link_signs_scroll);
			holder.signs = (LinearLayout) row.findViewById(R.id.link_signs);

			row.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			row = convertView;
		}

		final Offer offer = offersList.get(position);
		Enums.offerTypes type = offer.getOfferType();

		// Rows are recycled across kinds, so every part's visibility is set on each bind.
		holder.offerLayout.setVisibility(View.GONE);
		holder.adLayout.setVisibility(View.GONE);
		holder.linkLayout.setVisibility(View.GONE);
		// Clearing the ad container drops an ad view left from an earlier bind, so an AD_G row
		// never holds two.
		holder.adLayout.removeAllViews();

		if (type == Enums.offerTypes.AD_G) {
			holder.adLayout.setVisibility(View.VISIBLE);
			// A fresh ad view is built and loaded on every bind of an ad row, including when the
			// list scrolls back to it.
			NativeExpressAdView adView = new NativeExpressAdView(ctx);
			adView.setAdSize(new AdSize(adWidth, 100));
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			adView.loadAd(new AdRequest.Builder().build());
			holder.adLayout.addView(adView);
		} else if (type == Enums.offerTypes.AD_FB) {
			// Facebook ad slot: an empty row.
		} else if (type == Enums.offerTypes.LINK_OTHER_SCREEN) {
			// AD_FB rows never reach this call and are left with all three parts hidden.
			bindTile(holder, offer);
		} else {
			holder.offerLayout.setVisibility(View.VISIBLE);
			imgLoader.displayImage(offer.getOfferImageUrl(), holder.thumbnail);
			holder.title.setText(offer.getOfferName());
			holder.description.setText(offer.getOfferDescription());
			holder.count.setText(offer.getOfferCount() + " users, " + offer.getOfferSuccess() + " success");
			// The prefix comes from the "amount_type" pref, read on each bind; a prefix of "$" and
			// a value of 20 show "$20".
			holder.value.setText(sharedPreferences.getString("amount_type", "") + offer.getOfferValue());
			holder.offerLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// RETAIN offers open AppRetentionActivity, all others OfferDetailActivity, with
					// InProgressAdapter's extras plus the offer count and success rate.
					Class<?> target = offer.getOfferType() == Enums.offerTypes.RETAIN ? AppRetentionActivity.class : OfferDetailActivity.class;
					// The listener is rebuilt on each bind, so a recycled row always opens the
					// offer it currently shows; the transition call after it requires ctx to be an
					// Activity.
					ctx.startActivity(new Intent(ctx, target)
							.putExtra("type", offer.getOfferType())
							.putExtra("off_id", offer.getOfferId())
							.putExtra("steps", offer.getOfferSteps())
							.putExtra("desc", offer.getOfferDetailedDescription())
							.putExtra("value", offer.getOfferValue())
							.putExtra("image", offer.getOfferImageUrl())
							.putExtra("subtext", offer.getOfferSubtext())
							.putExtra("link", offer.getOfferLink())
							.putExtra("extra_val", offer.getOfferExtraVal())
							.putExtra("title", offer.getOfferName())
							.putExtra("off_count", offer.getOfferCount())
							.putExtra("off_success_rate", offer.getOfferSuccess()));
					((Activity) ctx).overridePendingTransition(R.anim.pull_in_top, 0);
				}
			});
		}

		return row;
	}

	private void bindTile(ViewHolder holder, final Offer offer) {
		// The offer name is matched against TILES, and a name that matches none leaves tile at 0,
		// so the row shows "Win" and sends position 1. For example, "quiz" matches i = 1, which
		// gives the title "Quiz" and pos 2.
		int tile = 0;
		for (int i = 0; i < TILES.length; i++) {
			if (TILES[i].equals(offer.getOfferName()))
				tile = i;
		}
		final int pos = tile + 1;
		holder.linkLayout.setVisibility(View.VISIBLE);
		holder.linkTitle.setText(TILE_TITLES[tile]);
		// Resetting the text, image and sign strip first clears whatever a recycled row showed for
		// another tile.
		holder.linkDesc.setText("");
		holder.linkImage.setVisibility(View.GONE);
		holder.signsScroll.setVisibility(View.GONE);

		if (offer.getOfferName().equals("win")) {
			// win_img: an image URL.
			holder.linkImage.setVisibility(View.VISIBLE);
			// For the win tile, the description field holds the image URL itself.
			imgLoader.displayImage(offer.getOfferDescription(), holder.linkImage);
		} else if (offer.getOfferName().equals("games")) {
			// The featured game object: its title, and its position in the games list.
			try {
				// The games description is JSON; if parsing fails, the text stays empty from the
				// reset above.
				holder.linkDesc.setText(new JSONObject(offer.getOfferDescription()).optString("title"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (offer.getOfferName().equals("news")) {
			// The newsfeed object: the featured item, its feed index kept as the offer id.
			try {
				// optString returns "" for a missing title or image instead of throwing.
				JSONObject news = new JSONObject(offer.getOfferDescription());
				holder.linkDesc.setText(news.optString("title"));
				holder.linkImage.setVisibility(View.VISIBLE);
				imgLoader.displayImage(news.optString("image"), holder.linkImage);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (offer.getOfferName().equals("astrology")) {
			holder.signsScroll.setVisibility(View.VISIBLE);
			// Emptying the strip before adding stops a recycled row from stacking a second set of
			// twelve icons.
			holder.signs.removeAllViews();
			for (int i = 0; i < SIGNS.length; i++) {
				// Sign numbers are 1-based: the first icon sends astro-click 1.
				final int sign = i + 1;
				ImageView img = new ImageView(ctx);
				img.setImageResource(SIGNS[i]);
				img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// This is the same broadcast as a tile tap, carrying the astrology tab
						// position plus the sign number.
						ctx.sendBroadcast(new Intent("offers-home").putExtra("pos", pos).putExtra("astro-click", sign));
					}
				});
				// 48 dp converted to pixels, for example 96 px at density 2.0.
				int size = (int) (48 * ctx.getResources().getDisplayMetrics().density);
				holder.signs.addView(img, new LinearLayout.LayoutParams(size, size));
			}
		}

		holder.linkLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("offers-home").putExtra("pos", pos);
				// A news tap adds the offer id as the feed index and a games tap adds the game
				// object's "position"; other tiles send only the tab position.
				if (offer.getOfferName().equals("news"))
					intent.putExtra("news-click", offer.getOfferId());
				if (offer.getOfferName().equals("games"))
					try {
						// getInt throws when "position" is missing or not numeric; the catch then
						// lets the broadcast go out without game-click.
						intent.putExtra("game-click", new JSONObject(offer.getOfferDescription()).getInt("position"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				ctx.sendBroadcast(intent);
			}
		});
	}

	/**
	 * Caches one row's views for every row kind and is stored in the row's tag, so recycled rows
	 * skip repeated lookups.
	 */
	public class ViewHolder {
		View offerLayout, linkLayout, signsScroll;
		ImageView thumbnail, linkImage;
		TextView title, description, count, value, linkTitle, linkDesc;
		RelativeLayout adLayout;
		LinearLayout signs;
	}
}
