/*
 * Adapts a list of RechargeHistoryItem to rows of five text fields. It reuses a recycled row when
 * one is offered and looks up its text views again on each bind.
 */
package com.belnotix.ninja.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belnotix.ninja.R;
import com.belnotix.ninja.datamodels.RechargeHistoryItem;

import java.util.ArrayList;

/**
 * Rows of the recharge and wallet history: amount, date, transaction id, mobile and status.
 */
public class RechargeHistoryAdapter extends BaseAdapter {

    /**
     * The adapter holds this list by reference and reads it on every getCount and getView call.
     */
    private ArrayList<RechargeHistoryItem> list;
    private LayoutInflater inflater;

    public RechargeHistoryAdapter(Context ctx, ArrayList<RechargeHistoryItem> list) {
        this.list = list;
        inflater = LayoutInflater.from(ctx);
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
        // A row's id is simply its position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A new row is inflated only when convertView is null; every field is rewritten below, so
        // a reused row keeps nothing from its previous item.
        if (row == null)
            row = inflater.inflate(R.layout.list_item_recharge_history, parent, false);
        // The amount goes through String.valueOf so that setText receives text rather than a
        // number.
        RechargeHistoryItem item = list.get(position);
        ((TextView) row.findViewById(R.id.history_amount)).setText(String.valueOf(item.getAmount()));
        ((TextView) row.findViewById(R.id.history_date)).setText(item.getDate());
        ((TextView) row.findViewById(R.id.history_id)).setText(item.getId());
        ((TextView) row.findViewById(R.id.history_mobile)).setText(item.getMobile());
        ((TextView) row.findViewById(R.id.history_status)).setText(item.getStatus());
        return row;
    }
}
