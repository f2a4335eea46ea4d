/*
 * Shows one zodiac sign from intent extras: the icon arrives as a drawable resource id rather than
 * a URL, alongside the sign name and horoscope text.
 */
package com.belnotix.ninja;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One sign's horoscope: extras "img" (drawable id), "title" (sign) and "desc" (horoscope).
 */
public class ZodiacSignActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the "img" extra is missing, getIntExtra falls back to 0 as the resource id.
        setContentView(R.layout.activity_zodiac_sign);
        ((ImageView) findViewById(R.id.zodiac_img)).setImageResource(getIntent().getIntExtra("img", 0));
        ((TextView) findViewById(R.id.zodiac_title)).setText(getIntent().getStringExtra("title"));
        ((TextView) findViewById(R.id.zodiac_desc)).setText(getIntent().getStringExtra("desc"));
    }
}
