/*
 * Styles an ImageButton from app-domain settings as a round floating button: icon, oval background
 * color and screen position. setupButton applies the three steps in order. Icon and background
 * each use a StateListDrawable whose pressed entry is listed before the default one. The location
 * step only changes gravity on the button's existing FrameLayout params.
 */
package com.zenvevia.amp.lib.uielements;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.image.DrawableWrapper;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.util.PxConverter;

public class FloatingButtonManager {

    public static final String FLOATING_BUTTON_DISPLAY = "ShowFloatingButton";
    public static final String FLOATING_BUTTON_ITEM_ID = "FloatingButtonItemId";
    public static final String FLOATING_BUTTON_ICON = "FloatingButtonIcon";
    public static final String FLOATING_BUTTON_BACKGROUND = "FloatingButtonBackgroundColor";
    public static final String FLOATING_BUTTON_LOCATION = "FloatingButtonLocation";
    public static final String FLOATING_BUTTON_SELECTED_ICON = "FloatingButtonSelectedIcon";
    public static final String FLOATING_BUTTON_SELECTED_BACKGROUND = "FloatingButtonSelectedBackgroundColor";

    private static final String BOTTOM_CENTER = "bottom center";
    private static final String BOTTOM_LEFT = "bottom left";
    private static final String BOTTOM_RIGHT = "bottom right";

    private static final String TOP_CENTER = "top center";
    private static final String TOP_LEFT = "top left";
    private static final String TOP_RIGHT = "top right";

    private ImageButton button;

    private static final int ICON_SIZE = 60;    // dps

    public FloatingButtonManager(ImageButton button) {
        this.button = button;
    }

    public void setupButton() {
        setIcon();
        setBackground();
        setupLocation();
    }

    private void setIcon() {
        int iconSize = (int) PxConverter.convertDpToPixel(ICON_SIZE);

        Drawable selectedIcon = null;
        Drawable normalIcon = null;
        String iconUrl = LibraryApplication.getAppDomainSetting(FLOATING_BUTTON_ICON);
        if (iconUrl != null) {
            // The drawable name is the last path segment, so "a/icons/star.png" yields "star.png";
            // a value with no slash gives lastIndexOf -1 and thus the whole string.
            String name = iconUrl.substring(iconUrl.lastIndexOf("/") + 1);
            normalIcon = ImageFinder.getDrawable(name, iconUrl, iconSize);
        } else {
            // Without a configured icon the bundled button_floating drawable is used.
            normalIcon = LibraryApplication.context.getResources().getDrawable(R.drawable.button_floating);
        }

        String selectedIconUrl = LibraryApplication.getAppDomainSetting(FLOATING_BUTTON_SELECTED_ICON);
        if (selectedIconUrl != null) {
            String name = selectedIconUrl.substring(selectedIconUrl.lastIndexOf("/") + 1);
            selectedIcon = ImageFinder.getDrawable(name, selectedIconUrl, iconSize);
        } else {
            // With no pressed icon configured the normal icon is reused, so pressing changes only
            // the background.
            selectedIcon = normalIcon;
        }

        StateListDrawable iconDrawable = new StateListDrawable();
        // StateListDrawable picks the first entry whose states match, and the empty state set
        // matches every state, so the pressed entry must be added first or it would never show.
        iconDrawable.addState(new int[]{android.R.attr.state_pressed}, selectedIcon);
        iconDrawable.addState(new int[]{}, normalIcon);

        button.setImageDrawable(iconDrawable);
    }

    @SuppressLint("NewApi")
    private void setBackground() {
        String backgroundString = LibraryApplication.getAppDomainSetting(FLOATING_BUTTON_BACKGROUND);
        // The normal and pressed colors are read and converted independently; unlike the icon, no
        // fallback from the pressed setting to the normal one is made here.
        int backgroundColor = ColorService.getColorInt(backgroundString);

        String backgroundPressedString = LibraryApplication.getAppDomainSetting(FLOATING_BUTTON_SELECTED_BACKGROUND);
        int backgroundPressedColor = ColorService.getColorInt(backgroundPressedString);

        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, createDrawable(backgroundPressedColor));
        drawable.addState(new int[]{}, createDrawable(backgroundColor));

        DrawableWrapper.setBackgroundDrawable(button, drawable);
    }

    private Drawable createDrawable(int color) {
        // Each call builds a separate oval ShapeDrawable whose paint color fills the shape
        // stretched to the button's bounds.
        OvalShape backgroundOval = new OvalShape();
        ShapeDrawable drawable = new ShapeDrawable(backgroundOval);
        drawable.getPaint().setColor(color);
        return drawable;
    }

    private void setupLocation() {
        // The button's parent must give it FrameLayout.LayoutParams, or this cast throws a
        // ClassCastException; null params skip positioning.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) button.getLayoutParams();

        String positionString = LibraryApplication.getAppDomainSetting(FLOATING_BUTTON_LOCATION);
        // A null or empty setting leaves gravity as the layout set it; matching ignores case, so
        // "Top Left" selects TOP and LEFT.
        if (params != null && positionString != null && !positionString.isEmpty()) {
            if (positionString.equalsIgnoreCase(BOTTOM_LEFT)) {
                params.gravity = Gravity.BOTTOM | Gravity.LEFT;
            } else if (positionString.equalsIgnoreCase(BOTTOM_CENTER)) {
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            } else if (positionString.equalsIgnoreCase(BOTTOM_RIGHT)) {
                params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            } else if (positionString.equalsIgnoreCase(TOP_LEFT)) {
                params.gravity = Gravity.TOP | Gravity.LEFT;
            } else if (positionString.equalsIgnoreCase(TOP_CENTER)) {
                params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            } else if (positionString.equalsIgnoreCase(TOP_RIGHT)) {
                params.gravity = Gravity.TOP | Gravity.RIGHT;
            } else {
                // Any unrecognized text, such as "middle", falls back to bottom right.
                params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            }
        }

    }

    public void setupButtonClick(final Item item, final Activity activity) {

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

    }

}
