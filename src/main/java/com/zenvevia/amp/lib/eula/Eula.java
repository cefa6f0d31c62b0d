/*
 * Shows a one-time agreement dialog and remembers acceptance in the private "eula" shared
 * preferences. show reads the stored flag. If it is unset, it loads an HTML intro from a raw
 * resource into a WebView inside a dialog that cannot be cancelled, and the dialog's accept button
 * stores the flag and then notifies the listener. If the flag is already set, the listener is
 * called at once. Callers should therefore act in the callback rather than on the return value.
 */
package com.zenvevia.amp.lib.eula;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.res.ResourceUtils;
import com.zenvevia.amp.lib.web.PageActivity;

public class Eula {

    private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";
    private static final String PREFERENCES_EULA = "eula";

    /**
     * Returns true only when acceptance was already stored. On first run it returns false straight
     * after showing the dialog, and the listener fires later from the button. A null listener is
     * tolerated on both paths.
     */
    public static boolean show(final Activity activity, final OnEulaAgreedTo listener) {
        boolean eulaAgreedTo = false;

        final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA, Activity.MODE_PRIVATE);
        if (!preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false)) {
            // load webpage from resource file
            final LayoutInflater inflater = LayoutInflater.from(activity);
            final View layout = inflater.inflate(R.layout.eula_dialog, null);
            final WebView webview = (WebView) layout.findViewById(R.id.webview);
            webview.setBackgroundColor(Color.parseColor("#ff000000"));
            webview.setHorizontalScrollBarEnabled(true);
            // A link whose URL is exactly "eula" (ignoring case) opens PageActivity with extras
            // instead of navigating inside the dialog. Returning false for every other URL lets
            // the WebView load it itself.
            webview.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                    boolean urlOverridden = false;

                    if (url.equalsIgnoreCase("eula")) {
                        final Intent termsIntent = new Intent();
                        termsIntent.setClass(activity.getApplicationContext(), PageActivity.class);
                        termsIntent.putExtra("Html", "eula");
                        termsIntent.putExtra("ItemType", "eula");
                        termsIntent.putExtra("Name", "EULA");
                        activity.startActivity(termsIntent);
                        urlOverridden = true;
                    }
                    return urlOverridden;
                }
            });
            // An empty page is the fallback for when the raw resource loader returns null.
            String data = "<html><body></body></html>";
            final String loadResToString = ResourceUtils.loadResToString(R.raw.eula_intro, activity);
            if (loadResToString != null) {
                data = loadResToString;
            }
            webview.loadData(data, "text/html", "UTF-8");

            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(layout);
            builder.setTitle(R.string.eula_title);
            // With cancelling disabled and only a positive button, accepting is the only way to
            // close the dialog.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // The flag is stored before the listener runs, so a listener that calls show
                    // again takes the already-accepted path.
                    accept(preferences);
                    if (listener != null) {
                        listener.onEulaAgreedTo();
                    }
                }
            });

            activity.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

            builder.create().show();
        } else {
            if (listener != null) {
                listener.onEulaAgreedTo();
            }
            eulaAgreedTo = true;
        }

        return eulaAgreedTo;
    }

    private static void accept(final SharedPreferences preferences) {
        // commit writes synchronously, so the flag is persisted by the time the listener is
        // notified.
        preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
    }

    public interface OnEulaAgreedTo {
        void onEulaAgreedTo();
    }
}
