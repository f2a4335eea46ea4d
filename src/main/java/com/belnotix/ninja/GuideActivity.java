/*
 * Steps through five onboarding images, choosing one of two image sets by whether the stored
 * country_code contains 91, and records that the guide was seen. The next button advances a
 * counter and the skip button ends at once. Both endings store first_launch as true, set RESULT_OK
 * and finish; the back button is ignored.
 */
package com.belnotix.ninja;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class GuideActivity extends Activity {

    ImageView pager;
    TextView nextButton;
    private boolean isIndian;
    /**
     * Number of next taps so far; a tap made while count is n shows image n+2 of the set, and the
     * fifth tap finishes.
     */
    int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        pager = (ImageView) findViewById(R.id.guide_viewpager);
        nextButton = (TextView) findViewById(R.id.guide_next);
        // Any code containing the digits 91, such as +91, selects the guide1 to guide5 set;
        // others, including a missing code, get guide6 to guide10.
        isIndian = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("country_code", "").contains("91");
        pager.setImageDrawable(getResources().getDrawable(isIndian ? R.drawable.guide1 : R.drawable.guide6));
        findViewById(R.id.guide_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceManager.getDefaultSharedPreferences(GuideActivity.this).edit().putBoolean("first_launch", true).commit();
                GuideActivity.this.setResult(RESULT_OK);
                GuideActivity.this.finish();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (count) {
                    case 0:
                        pager.setImageDrawable(getResources().getDrawable(isIndian ? R.drawable.guide2 : R.drawable.guide7));
                        break;
                    case 1:
                        pager.setImageDrawable(getResources().getDrawable(isIndian ? R.drawable.guide3 : R.drawable.guide8));
                        break;
                    case 2:
                        pager.setImageDrawable(getResources().getDrawable(isIndian ? R.drawable.guide4 : R.drawable.guide9));
                        break;
                    case 3:
                        pager.setImageDrawable(getResources().getDrawable(isIndian ? R.drawable.guide5 : R.drawable.guide10));
                        // The fourth tap shows the last image and relabels the button, so the next
                        // tap reaches case 4.
                        nextButton.setText("GOT IT");
                        break;
                    case 4:
                        PreferenceManager.getDefaultSharedPreferences(GuideActivity.this).edit().putBoolean("first_launch", true).commit();
                        GuideActivity.this.setResult(RESULT_OK);
                        GuideActivity.this.finish();
                        break;
                }
                count++;
            }
        });
    }

    @Override
    public void onBackPressed() {
    }
}
