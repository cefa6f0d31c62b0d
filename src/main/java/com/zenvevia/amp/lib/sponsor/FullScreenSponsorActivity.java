/*
 * Shows a full-screen sponsor image that closes through its dismiss button, the back key or a
 * timer, and opens the ad's link when tapped. The launching intent supplies the item id, the link
 * URL and the timeout in seconds. onCreate reads these into fields before wiring the views,
 * because the image lookup, the click handler and the timer all use them. The injected
 * SponsorService supplies the drawable for the item id and records clicks.
 */
package com.zenvevia.amp.lib.sponsor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.zenvevia.amp.lib.R;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity;
import com.google.inject.Inject;

public class FullScreenSponsorActivity extends RoboSherlockActivity
{
    private final String TAG = "SponsorDialogFragment";

    public static final String AD_ITEM_ID_EXTRA = "AdItemId";
    public static final String AD_NAV_URL_EXTRA = "AdNavUrl";
    public static final String AD_TIMEOUT = "AdTimeout";

    @Inject
    private SponsorService sponsorService;

    private int itemId;
    private String navigateUrl;
    private int timeout;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.d("SponsorService", "Created fullscrren!");
        setContentView(R.layout.dialog_sponsor_full_screen);

        itemId = getIntent().getIntExtra(AD_ITEM_ID_EXTRA, 0);
        navigateUrl = getIntent().getStringExtra(AD_NAV_URL_EXTRA);
        // Missing extras give item id 0, a null link and a 10-second timeout.
        timeout = getIntent().getIntExtra(AD_TIMEOUT, 10);

        setupAdImage();
        setupDismissButton();

        setupTimeout();
    }

    private void setupDismissButton()
    {
        Button dismissButton = (Button) findViewById(R.id.dismiss_button);
        dismissButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
                // overridePendingTransition has to follow finish to apply its fade to this closing
                // activity.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
    }

    private void setupAdImage()
    {
        ImageView adImageView = (ImageView) findViewById(R.id.sponsor_image);
        adImageView.setImageDrawable(sponsorService.getFullScreenAdDrawable(itemId));
        adImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The ad finishes, the click is logged, and the link then opens in whatever app
                // handles ACTION_VIEW for the URL. Because the ad has finished, Back from that app
                // does not return to it.
                finish();
                sponsorService.logClick(itemId);

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(navigateUrl));
                startActivity(i);
            }
        });
    }

    private void setupTimeout()
    {
        Handler handler = new Handler();
        // The Handler binds to the looper of the thread running onCreate, so the runnable runs on
        // the main thread. The delay is seconds times 1000, so the default 10 gives 10000 ms.
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }, timeout * 1000);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
