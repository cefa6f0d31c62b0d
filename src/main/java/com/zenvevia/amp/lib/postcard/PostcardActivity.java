/*
 * Hosts a PostcardFragment and titles the screen from the Name extra; camera_front is the shared
 * front and back toggle that the fragment flips on each camera start.
 */
package com.zenvevia.amp.lib.postcard;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public class PostcardActivity extends AmpFragmentActivity
{
	protected static boolean camera_front = true;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState, new PostcardFragment());
	    setTitle(getIntent().getStringExtra("Name"));
	}
}
