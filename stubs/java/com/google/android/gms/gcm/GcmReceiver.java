// Stand-in for Google Play services' GcmReceiver: hands the platform push broadcast
// (com.google.android.c2dm.intent.RECEIVE / REGISTRATION) to the app's service that declares the
// same action in the manifest.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public class GcmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent query = new Intent(intent.getAction()).setPackage(context.getPackageName());
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
		if (services != null && !services.isEmpty()) {
			Intent forward = new Intent(intent);
			forward.setComponent(new ComponentName(context.getPackageName(), services.get(0).serviceInfo.name));
			// Started without a wake lock, unlike the SDK's receiver, which holds one while the
			// service starts.
			context.startService(forward);
		}
	}
}
