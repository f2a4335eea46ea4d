/*
 * Checks that a launch with saved sign-in data reaches home and fills it from the test server: a
 * credit made on the server shows as the wallet balance, the offers list holds server offers, and
 * the sign-in call was not sent in clear text.
 */
package com.belnotix.ninja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belnotix.ninja.datamodels.Offer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /** Saved credentials: the splash signs in by itself and lands on home, filled by the server. */
    @Test
    public void signedInLaunchShowsServerOffersAndBalance() {
        String id = AppDriver.signIn("Home User", "home@example.com", "9812345670", "91");
        AppDriver.server().credit(id, 12.5f, "Welcome bonus");
        AppDriver driver = new AppDriver();
        driver.launch();
        BaseActivity home = driver.find(BaseActivity.class);

        // The server credit of 12.5 appears with the rupee sign and no space.
        assertEquals("₹12.5", ((TextView) home.findViewById(R.id.wallet_balance)).getText().toString());
        ListView offers = (ListView) home.findViewById(R.id.offers_gridview);
        // The list has a header, so its adapter is a HeaderViewListAdapter; the wrapped adapter
        // holds only the Offer rows, indexed from 0 without the header.
        android.widget.ListAdapter adapter = ((HeaderViewListAdapter) offers.getAdapter()).getWrappedAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((Offer) adapter.getItem(i)).getOfferName());
        }
        // The names go in the failure message so a miss shows what the list held.
        assertTrue(names.toString(), names.contains("Visit FoodMart"));
        // the sign-in goes over TLS
        assertFalse(AppDriver.server().cleartextPaths.contains("/appv1/loginv1.php"));
    }
}
