package com.belnotix.ninja;

import android.os.Bundle;

import com.belnotix.ninja.constants.WebUrls;

/**
 * Lists the user's wallet entries (credits and debits). The server answers in the same shape as the
 * recharge history, so this is RedeemHistoryActivity reading another URL.
 */
public class WalletHistoryActivity extends RedeemHistoryActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionbarTitle.setText("Wallet History");
    }

    @Override
    protected String historyUrl() {
        return WebUrls.WALLET_HISTORY;
    }
}
