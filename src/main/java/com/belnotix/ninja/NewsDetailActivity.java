/*
 * Shows one news article from its launching intent's extras: the image is fetched asynchronously
 * into news_detail_img through the shared ImageLoader, while the title and description are set
 * directly from the "title" and "desc" strings.
 */
package com.belnotix.ninja;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * One news article: extras "img" (image URL), "title" and "desc".
 */
public class NewsDetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);
        // The ImageLoader must already be initialised, which the application's onCreate does
        // before any activity is created.
        ImageLoader.getInstance().displayImage(getIntent().getStringExtra("img"), (ImageView) findViewById(R.id.news_detail_img));
        ((TextView) findViewById(R.id.news_detail_title)).setText(getIntent().getStringExtra("title"));
        ((TextView) findViewById(R.id.news_detail_desc)).setText(getIntent().getStringExtra("desc"));
    }
}
