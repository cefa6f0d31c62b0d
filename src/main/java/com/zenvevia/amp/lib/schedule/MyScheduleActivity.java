/*
 * Hosts a MyScheduleFragment by passing a new instance to the base onCreate.
 */
package com.zenvevia.amp.lib.schedule;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public class MyScheduleActivity extends AmpFragmentActivity {

	static boolean mySchedule;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, new MyScheduleFragment());
    }

}
