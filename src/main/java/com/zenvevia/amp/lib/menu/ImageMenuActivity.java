/*
 * Hosts an ImageMenuFragment by handing a new instance to the base activity's onCreate.
 */
package com.zenvevia.amp.lib.menu;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Displays menu as one possible type style
 *
 */
public class ImageMenuActivity extends AmpFragmentActivity {
    @Override
    public void onCreate(Bundle bundle)
    {
        ImageMenuFragment fragment = new ImageMenuFragment();
        super.onCreate(bundle, fragment);
    }
 }
