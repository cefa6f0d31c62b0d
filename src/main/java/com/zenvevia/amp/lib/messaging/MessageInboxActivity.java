/*
 * Hosts the message inbox by passing a new MessageInboxFragment to the base activity's onCreate.
 */
package com.zenvevia.amp.lib.messaging;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public class MessageInboxActivity extends AmpFragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState,new MessageInboxFragment());
	}
}
