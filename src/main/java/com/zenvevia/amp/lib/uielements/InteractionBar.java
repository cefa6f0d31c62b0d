/*
 * A bottom bar of up to three equal-width buttons that slides out of view when a watched web view
 * scrolls down and slides back when it scrolls up. It stays GONE until init registers it as the
 * web view's scroll listener and lets subclasses add buttons through setupButtons. mIsHidden holds
 * the target state of the slide, and the animation callbacks adjust the bottom margin of its
 * RelativeLayout params so the hidden bar gives up its space.
 */
package com.zenvevia.amp.lib.uielements;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.util.PxConverter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class InteractionBar extends LinearLayout implements OnScrollChangedListener, Animation.AnimationListener {

    public static final int BACKGROUND_COLOR_DEFAULT = 0xFFCCCCCC;
    public static final int TEXT_COLOR_DEFAULT = 0xFF000000;
    public static final int DIVIDER_COLOR_DEFAULT = 0xFF444444;

    public static final int MAP_ACTION_USE_AMP_MAP = 0;
    public static final int MAP_ACTION_USE_MAP_PROVIDER = 1;

    private static final String TAG = "InteractionBar";

    private static final int SLIDE_ANIMATION_TIME = 375;
    private static final int SLIDE_ANIMATION_UNHIDE_DELAY = 1500; // in ms
    private static final float DIVIDER_MARGIN = 12f;    //dp

    private InteractionBarButton leftButton;
    private InteractionBarButton middleButton;
    private InteractionBarButton rightButton;

    private Future<?> unhideTaskFuture;
    private boolean mIsHidden;
    private Context context;

    private int textColor;

    public InteractionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Hidden from construction until init is called.
        setVisibility(GONE);
        setBackgroundColor(LibraryApplication.context.getResources().getColor(R.color.interaction_bar_bkgd));
    }

    public void init(ObservableWebView webview) {
        webview.setOnScrollChangedListener(this);
        setVisibility(VISIBLE);
        setupButtons();
    }

    /**
     * Empty hook that init calls after showing the bar; subclasses add their buttons here with
     * addButton.
     */
    protected void setupButtons() {
    }

    public void setTextColor(int color) {
        // The color is stored and applied only to buttons already added.
        textColor = color;
        if (leftButton != null) {
            leftButton.setTextColor(color);
        }
        if (middleButton != null) {
            middleButton.setTextColor(color);
        }
        if (rightButton != null) {
            rightButton.setTextColor(color);
        }
    }

    public void setDividerColor(int color) {
        //FIXME: get this working
    }

    public void addButton(InteractionBarButton button) {
        Log.d(TAG, "add button");
        // Slots fill left, middle, right; a divider goes before the middle and right buttons, and
        // zero width with weight 1 makes the buttons split the bar evenly. A fourth button is
        // logged and discarded.
        if (leftButton == null) {
            leftButton = button;
            addView(leftButton, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        } else if (middleButton == null) {
            middleButton = button;
            addDivider();
            addView(middleButton, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        } else if (rightButton == null) {
            rightButton = button;
            addDivider();
            addView(rightButton, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        } else {
            Log.e(TAG, "at this time the interaction bar supports a maximum of 3 buttons");
        }
        this.invalidate();
    }

    private void addDivider() {
        View view = new View(context, null);
        // Dividers are 1dp wide and full height less 12dp top and bottom margins.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) PxConverter.convertDpToPixel(1f),
                LayoutParams.MATCH_PARENT);
        layoutParams.topMargin = (int) PxConverter.convertDpToPixel(DIVIDER_MARGIN);
        layoutParams.bottomMargin = (int) PxConverter.convertDpToPixel(DIVIDER_MARGIN);
        view.setLayoutParams(layoutParams);

        view.setBackgroundColor(LibraryApplication.context.getResources().getColor(R.color.interaction_bar_text));

        addView(view);
    }

    protected InteractionBarButton getLeftButton() {
        return leftButton;
    }

    protected InteractionBarButton getMiddleButton() {
        return middleButton;
    }

    protected InteractionBarButton getRightButton() {
        return rightButton;
    }

    @Override
    public void onScrollDown() {
        Log.d(TAG, "handle scroll down");
        animateSlide(true);
    }

    @Override
    public void onScrollUp() {
        Log.d(TAG, "handle scroll up");
        animateSlide(false);
    }

    private void animateSlide(boolean hide) {
        // Returns when the bar is already in the requested state, so repeated scroll events in one
        // direction start no new animation.
        if (hide && mIsHidden) {
            return;
        }

        if (!hide && !mIsHidden) {
            return;
        }

        boolean unhide = false;
        float fromY = 0f;
        float toY = 0f;

        // Y offsets are fractions of the bar's own height: hiding moves it from 0 to 1, one full
        // height down, and showing moves it from 1 back to 0.
        if (mIsHidden) {
            fromY = 1f;
            toY = 0f;
        } else {
            fromY = 0f;
            toY = 1f;
        }

        // The flag is flipped before the animation starts so that onAnimationStart and
        // onAnimationEnd already see the new target state.
        mIsHidden = !mIsHidden;


        TranslateAnimation anim = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0f, TranslateAnimation.ABSOLUTE, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, fromY, TranslateAnimation.RELATIVE_TO_SELF, toY);
        // fillAfter keeps the bar at its end position after the animation instead of snapping
        // back.
        anim.setFillAfter(true);
        anim.setDuration(SLIDE_ANIMATION_TIME);
        anim.setAnimationListener(this);
        startAnimation(anim);

        if (unhide && (unhideTaskFuture == null || unhideTaskFuture.isDone())) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Runnable task = new Runnable() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(SLIDE_ANIMATION_UNHIDE_DELAY);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    animateSlide(false);
                }
            };
            unhideTaskFuture = executor.submit(task);
        }
    }

    public interface InteractionBarHost {
        public void toggleLeftButton();

        public boolean isLeftButtonSelected();

        public void doShowMap();

        public void doShare();
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // When showing, the bottom margin is reset to 0 at the start so the bar is back in layout
        // before it slides up; the parent must use RelativeLayout.LayoutParams or the cast throws.
        if (!mIsHidden) {
            Log.d(TAG, "setting bottom margin to 0");
            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) this.getLayoutParams();
            layoutParams.bottomMargin = 0;
            setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (mIsHidden) {
            Log.d(TAG, "setting bottom margin to -" + getMeasuredHeight());
            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) this.getLayoutParams();
            // When hidden, a negative margin of the measured height, for example -120 for a
            // 120-pixel bar, pushes it below the parent so its space is released.
            layoutParams.bottomMargin = -this.getMeasuredHeight();
            setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
