/*
 * Activity that hosts a single AccordionMenuFragment, passing it to the base activity's
 * two-argument onCreate.
 */
package com.zenvevia.amp.lib.menu.accordion;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public class AccordionMenuActivity extends AmpFragmentActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, new AccordionMenuFragment());
	}
}
