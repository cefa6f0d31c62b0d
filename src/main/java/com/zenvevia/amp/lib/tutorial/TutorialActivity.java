/*
 * Shows a swipeable tutorial of up to ten images named in the launch intent's settings, then sends
 * the user to a subscription item or the home activity. With no image list, onCreate forwards
 * straight home; otherwise it builds the pager, indicator and button. The adapter loads each page
 * from a bundled asset found through its URL and falls back to ImageLoader when that fails, and
 * the button text moves from skip to start once the last page is selected.
 */
package com.zenvevia.amp.lib.tutorial;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.base.AMPActivity;
import com.zenvevia.amp.lib.button.AmpButton;
import com.zenvevia.amp.lib.device.DeviceInfo;
import com.zenvevia.amp.lib.web.AbstractWebviewManager;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class TutorialActivity extends AMPActivity {

    /**
     * Setting holding the comma-separated image URLs; without it the tutorial is skipped.
     */
    private static final String TUTORIAL_IMAGE_SETTING = "AndroidTutorialImages";
    private static final String START_TEXT_SETTING = "StartButtonText";
    private static final String SKIP_TEXT_SETTING = "SkipButtonText";
    private static final String TAG = "TutorialFragment";

    private static final int MAX_IMAGES = 10;
    private List<String> images;

    private ViewPager pager;
    private TutorialPagerAdapter adapter;
    private CirclePageIndicator indicator;

    @Inject
    protected Provider<ImageLoader> providerForImageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial);

        String imageString = SettingsManager.getStringSetting(getIntent().getExtras(), TUTORIAL_IMAGE_SETTING);
        // With no image list the activity forwards home at once, passing on ItemIdToLoad (0 if
        // absent) with JustLaunched set, and finishes so it is not left on the back stack.
        if (imageString == null) {
            Intent intent = Factory.getHomeActivity();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            int startId = getIntent().getIntExtra("ItemIdToLoad", 0);
            intent.putExtra("ItemIdToLoad", startId);
            intent.putExtra("JustLaunched", true);
            startActivity(intent);
            finish();
        } else {
            // split the comma-separated string into an array and turn that array into a list
            String[] stringArray = imageString.split(",");
            images = Arrays.asList(stringArray);

            pager = (ViewPager) findViewById(R.id.pager);
            pager.setPageMargin(0);
            adapter = new TutorialPagerAdapter();
            pager.setAdapter(adapter);
            pager.measure(0, 0);

            indicator = (CirclePageIndicator) findViewById(R.id.indicator);
            indicator.setFillColor(Color.argb(100, 100, 100, 100));
            indicator.setViewPager(pager);

            // A single page needs no position dots, so the indicator is hidden but still keeps its
            // space (INVISIBLE, not GONE).
            if (images.size() == 1) {
                indicator.setVisibility(View.INVISIBLE);
            }

            // Only a positive Id extra marks a tutorial as seen; 0 is the default when the extra
            // is missing.
            if (getIntent().getIntExtra("Id", 0) > 0) {
                TutorialManager.setTutorialSeen(getIntent().getIntExtra("Id", 0));
            }

            setupButtons();
        }
    }

    private void setupButtons() {
        final AmpButton button = (AmpButton) findViewById(R.id.tutorialButton);
        // With one image the first page is also the last, so the button shows the start text from
        // the outset; otherwise it shows the skip text, defaulting to R.string.skip, until the
        // last page.
        if (images.size() == 1) {
            button.setText(getStartNowText());
        } else {
            button.setText(SettingsManager.getStringSetting(getIntent().getExtras(), SKIP_TEXT_SETTING, getString(R.string.skip)));
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int subsId = LibraryApplication.getAppDomainSettingInt("primarysubscriptionmanagementitemid", 0);
                // The subscription item opens only on first launch and only when the app-domain
                // setting holds a positive item id; any other case goes home exactly as onCreate's
                // no-images path does.
                if (subsId > 0 && LibraryApplication.IS_FIRST_LAUNCH) {
                    Intent subscriptionIntent = Factory.getNavigationManager().getIntentForItemId(subsId);
                    subscriptionIntent.putExtra("fromTutorial", true);
                    startActivity(subscriptionIntent);
                    finish();
                } else {
                    Intent intent = Factory.getHomeActivity();
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    int startId = getIntent().getIntExtra("ItemIdToLoad", 0);
                    intent.putExtra("ItemIdToLoad", startId);
                    intent.putExtra("JustLaunched", true);
                    startActivity(intent);
                    finish();
                }
            }
        });

        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // The last page is getCount() - 1, so with 12 image URLs the text changes on index
                // 9, not 11. The text is not switched back when the user swipes away again.
                if (position == adapter.getCount() - 1) {
                    button.setText(getStartNowText());
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    private String getStartNowText() {
        return SettingsManager.getStringSetting(getIntent().getExtras(), START_TEXT_SETTING, getString(R.string.start_now));
    }

    private class TutorialPagerAdapter extends PagerAdapter {

        @Override
        public float getPageWidth(int position) {
            // Returning 1.0f makes each page fill the whole pager width.
            super.getPageWidth(position);
            return 1.0f;
        }

        @Override
        public int getCount() {
            // Caps the page count at MAX_IMAGES, so URLs past the tenth are never shown.
            return images.size() <= MAX_IMAGES ? images.size() : MAX_IMAGES;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView view = new ImageView(TutorialActivity.this);
            ViewPager.LayoutParams params = new ViewPager.LayoutParams();
            params.width = DeviceInfo.getScreenWidth();
            params.height = DeviceInfo.getScreenHeight(TutorialActivity.this);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);

            String url = images.get(position);
            Bitmap b = null;
            try {
                // The asset name comes from the URL through getMD5ImagePath, so a page shows
                // bundled art whenever an asset of that name exists.
                String filename = AbstractWebviewManager.getMD5ImagePath(url);
                InputStream s = LibraryApplication.context.getAssets().open(filename);

                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                // This first decode only reads the dimensions into opts and consumes the stream,
                // which is why the stream is closed and the asset reopened before the real decode.
                BitmapFactory.decodeStream(s, null, opts);
                s.close();
                s = LibraryApplication.context.getAssets().open(filename);
                // Example: a 2000-pixel-wide image on a 480-pixel screen goes 1 to 2 to 4 and
                // stops at 2000/4/2 = 250 < 480, so it decodes at a quarter size, 500 pixels wide,
                // never narrower than the screen.
                int scale = 1;
                // Doubles the sample size while the halved width still covers the page width.
                while (opts.outWidth / scale / 2 >= params.width)
                    scale *= 2;


                BitmapFactory.Options localOptions = new BitmapFactory.Options();
                // inScaled false stops density scaling, so only inSampleSize changes the decoded
                // size.
                localOptions.inScaled = false;
                localOptions.inSampleSize = scale;

                b = BitmapFactory.decodeStream(s, null, localOptions);
                s.close();

            } catch (Exception e) {
                // Any failure, such as a missing asset, is only logged; b stays null and the
                // remote load below takes over.
                e.printStackTrace();
            }

            if (b != null) {
                view.setImageBitmap(b);
            } else {
                providerForImageLoader.get().displayImage(url, view);
            }

            // The page is added to the container and the same view is returned, because
            // isViewFromObject matches pages by identity.
            container.addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(View view, int position, Object v) {
            ((ViewPager) view).removeView((View) v);
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            return v == ((View) obj);
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }
}
