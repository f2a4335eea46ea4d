/*
 * Shows a one-button message screen whose icon resource id and text come from the "icon" and
 * "text" extras. The OK button acts on the first extra present among "play", "mobile" and "spin",
 * then always finishes. The back key is ignored, so OK is the only way to close the screen.
 */
package com.belnotix.ninja;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class PopUpActivity extends Activity {
    ImageView icon;
    TextView text;
    Button btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_custom);

        icon = (ImageView) findViewById(R.id.popup_icon);
        text = (TextView) findViewById(R.id.popup_msg);
        btn = (Button) findViewById(R.id.popup_ok);

        // "icon" must hold a drawable resource id, as the redeem screens pass it.
        icon.setImageDrawable(PopUpActivity.this.getResources().getDrawable(PopUpActivity.this.getIntent().getExtras().getInt("icon")));
        text.setText(PopUpActivity.this.getIntent().getExtras().getString("text"));

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The "play" extra opens this app's store listing: the Play Store app is targeted
                // when it resolves the market link, and the web store page is opened otherwise.
                if(getIntent().hasExtra("play")) {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));

                    PackageManager mgr = PopUpActivity.this.getPackageManager();
                    List<ResolveInfo> list = mgr.queryIntentActivities(marketIntent, 0);
                    boolean installed = false;

                    // Among the activities that handle the market URI, the one from the
                    // com.android.vending package is targeted directly with new-task flags. The
                    // loop stops at the first match.
                    for (ResolveInfo currentInfo : list) {
                        if (currentInfo.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                            ActivityInfo activityInfo = currentInfo.activityInfo;
                            ComponentName comp = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                            marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            marketIntent.setComponent(comp);
                            PopUpActivity.this.startActivity(marketIntent);
                            installed = true;
                            break;
                        }
                    }

                    // Reached when no resolver belongs to that package, including when the list is
                    // empty.
                    if (!installed) {
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                        PopUpActivity.this.startActivity(webIntent);
                    }
                } else if(getIntent().hasExtra("mobile")) {
                    // Opens BaseActivity with every congrats extra set to an empty string.
                    startActivity(new Intent(PopUpActivity.this,BaseActivity.class).putExtra("congrats_title","").putExtra("congrats_text","").putExtra("congrats_value","").putExtra("added","").putExtra("congrats_image","").putExtra("screen","").putExtra("congrats_desc",""));
                } else if(getIntent().hasExtra("spin")) {
                    PopUpActivity.this.startActivity(new Intent(PopUpActivity.this,SpinRewardsActivity.class));
                }
                finish();
            }
        });
    }

    /**
     * Left empty so the back key does nothing; the popup closes only through OK.
     */
    @Override
    public void onBackPressed() {
    }
}
