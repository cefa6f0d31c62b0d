/*
 * Intercepts link navigation in an activity-hosted WebView and routes each URL by scheme or
 * content. It handles app item links, returning a twitter URL to the caller, internal sub-item
 * links, mail, dialing, an invitation email that quotes the page content, YouTube playback, map
 * directions with the current position filled in, audio, PDF rewriting and, when leaveApp is set,
 * the external browser. Anything else loads in the same view. init must run first, because nearly
 * every branch uses ctx and the invite branch uses pageContent. onPageFinished applies a height
 * stored through setWebViewHeight.
 */
package com.zenvevia.amp.lib.web;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.map.gps_map.share.MailTo;
import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeIntents;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.google.inject.Inject;

public class AmpWebViewClient extends WebViewClient {

    // used for debugging
    private static final String TAG = "AmpWebViewClient";

    /**
     * Set by init and used to start activities, finish with a result and read string resources.
     */
    protected Activity ctx;
    /**
     * Non-null after init, since a null content becomes ""; it is trimmed into the invitation
     * email body.
     */
    protected String pageContent;
    
    /**
     * Injected and read only by the maps branch to obtain the last known fix.
     */
    @Inject AmpLocationManager locationManager;
    
    // if positive, applied as the webview height when the page is finished loading
    private float webViewHeight = -1.0f;

    public void init(Activity activity, String content)
    {
        ctx = activity;
        if (content == null)
        {
            pageContent = "";
        }
        else
        {
            pageContent = content;
        }
    }

    /**
     * Branches are checked in order and the first match wins; returning true means the app handled
     * the URL, and returning false lets the WebView proceed with it.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        Log.i(TAG, "aaaa url=" + url);

        // "pbn:/42" becomes "42" after the prefix is stripped and is parsed as item id 42, so the
        // remainder must be a plain integer.
        if (url.startsWith("pbn")) // if we have a pbn scheme in the navigational link
        {
            // strip pbn scheme off of link
            String rowID = url.replaceFirst("pbn:/", "");
            // send id to navigation manager
            Intent newIntent = Factory.getNavigationManager().getIntentForItemId(Integer.parseInt(rowID));

            // and start the activity from it
            ctx.startActivity(newIntent);
        }
        else if (url.startsWith("amp://twitter")) // we need to grab the url and pass it back to the parent
        {
            // Hands the URL back under the "Url" extra and closes this activity, so only a caller
            // that started it for a result receives the URL.
            ctx.setResult(Activity.RESULT_OK, new Intent().putExtra("Url", url));
            ctx.finish();
        }
        else if(url.startsWith("internal")) {
    		String rowId = url.replaceFirst("internal://","");
    		
    		if(rowId.endsWith("/")){
    			rowId = rowId.substring(0,rowId.length()-1);
    		}
    		
    		int itemId = ItemManager.getItemIdForItemSubItem(Integer.parseInt(rowId));
    		Item item = ItemManager.getItemForId(itemId);
    		
    		// A missing item or a non-positive id shows the page-not-found toast instead of
    		// navigating.
    		if(item != null && item.getId() > 0){
                Factory.getNavigationManager().handleItemClickAndLoadActivity(ctx,0,item);
			}else{
				Toast.makeText(ctx, R.string.page_not_found, Toast.LENGTH_LONG).show();
			}
        }
        else if (url.contains("mailto:")) {
            // show email intent
            MailTo mt = MailTo.parse(url);

            Log.d(TAG, "show email " + url);
            Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);
            mailIntent.setType("text/plain");
            // EXTRA_EMAIL expects an array, so the single recipient is wrapped in one.
            mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
            mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mt.getSubject());
            mailIntent.putExtra(android.content.Intent.EXTRA_CC, mt.getCc());
            mailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mt.getBody());
            ctx.startActivity(mailIntent);

            view.reload();

        }
        else if (url.startsWith("tel:"))
        {
            // show dialer intent
            String uri = url;
            // ACTION_DIAL opens the dialer prefilled with the number without placing the call.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
            ctx.startActivity(intent);
        }
        else if(url.startsWith("invite")){
        	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        	emailIntent.setType("text/html");

        	// the main content
        	String header = ctx.getString(R.string.invite_email_header);
        	// The footer and prompt resources are format strings whose first argument is the
        	// extended app name.
        	String footer = String.format(ctx.getString(R.string.invite_email_footer), ctx.getString(R.string.extended_app_name));
        	String downloadPrompt = String.format(ctx.getString(R.string.invite_download_prompt), ctx.getString(R.string.extended_app_name));
        	String moreInfo = ctx.getString(R.string.more_info_string);
        	String moreInfoUrl = ctx.getString(R.string.more_info_url);
        	String moreInfoUrlName = ctx.getString(R.string.more_info_url_name);
        	String body = "<div style=\"font-family:Helvetica; font-size:13px;\"> <p>" + header + "</p>" +
        			"<p>" + pageContent.trim() + "</p>" +
        			"<p style=\"color:#009900; font-size:12px;\">" + "<b>" + footer + "</b>" +
        			"</p>" +
        			"<p style=\"font-size:13px\">" + downloadPrompt + "<br><br>" +
        			moreInfo + " <a href=\"" + moreInfoUrl + "\"> <b>" + moreInfoUrlName + "</b></a>" +
        			"</p></div>";

            // The subject is taken from this activity's own launch intent and falls back to ""
            // when absent.
            String subject = ctx.getIntent().getStringExtra("Name");
            if (subject == null) {
            	subject = "";
            }

        	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        	// Html.fromHtml turns the assembled markup into styled text for the mail body.
        	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
            ctx.startActivity(Intent.createChooser(emailIntent, "Email:"));
        }

        else if (url.contains("www.youtube.com") || url.contains("youtu.be"))
        {
            // Without the YouTube app, or when neither playback route is available, the method
            // returns false and the WebView loads the link itself.
            if (YouTubeIntents.isYouTubeInstalled(ctx)) {
                String videoId = AbstractWebviewManager.getYouTubeVideoId(url);

                if (YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(ctx) == YouTubeInitializationResult.SUCCESS) {
                    ctx.startActivity(
                            YouTubeStandalonePlayer.createVideoIntent(ctx, ctx.getString(R.string.google_api_key), videoId));

                    return true;
                }
                else if (YouTubeIntents.canResolvePlayVideoIntent(ctx)) {
                    ctx.startActivity(YouTubeIntents.createPlayVideoIntent(ctx, videoId));

                    return true;
                }
            }
            return false;
        }
        // google maps
        else if (url.contains("maps.google.com"))
        {
            // A link containing both host forms is loaded in place; links with only
            // "google.com/maps" are caught by the later branch.
            if (url.contains("google.com/maps"))
            {
                view.loadUrl(url);
                return false;
            }

            // get current location
            Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // The GPS fix is preferred and the network fix is the fallback; if both are null, the
            // placeholders stay in the URL.
            if (loc == null) {
                loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            // replace my position
            if (loc != null)
            {
                // Latitude 40.7 and longitude -74.0 give "40.7,-74.0", which replaces both the
                // plain and the %20-encoded placeholder.
                String gpsString = loc.getLatitude() + "," + loc.getLongitude();
                url = url.replace("My Location", gpsString);
                url = url.replace("My%20Location", gpsString);
            }
            // with new activity and intent
            Intent intent = new Intent(ctx.getApplicationContext(), UrlActivity.class);

            // UrlActivity uses "Name" as its title; "Content" carries the URL with the
            // placeholders substituted.
            intent.putExtra("Name", "Directions");
            intent.putExtra("Content", url);

            Log.i(TAG, "start new Url Frag Activity");
            ctx.startActivity(intent);
        }
        else if (url.contains("google.com/maps"))
        {
            view.loadUrl(url);
            return false;
        }
        else if (url.endsWith(".mp3") || url.endsWith(".m4a") || url.endsWith(".wav")) {
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            // The wildcard type lets any installed audio player take the URL.
            intent.setDataAndType(Uri.parse(url), "audio/*");
            ctx.startActivity(intent);
        }
        else if (UrlFragment.isUnformattedPdf(url))
        {
            Log.i(TAG, "isUnformattedPdf = true - URL: " + url);

            // rewrite the url so the pdf can be shown
            String newUrl = UrlFragment.getPdfUrl(url);

            Log.i(TAG, "newURL: " + newUrl);

            // Returning true here makes the rewritten URL, not the original, the page shown.
            view.loadUrl(newUrl);
            return true;
        }
        else if (leaveApp == true)
        {
            Log.i(TAG, "Leave app = true");

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            ctx.startActivity(intent);
        }
        else {
            Log.i(TAG, "view.loadUrl(url) -> url:" + url);

            view.loadUrl(url);
            Log.i(TAG, "pageContent=" + pageContent);
            return false;
        }
        return true;
    }

    /**
     * Defaults to false, so unmatched links load inside the view until setLeaveApp changes it.
     */
    private boolean leaveApp = false;

    public boolean getLeaveApp()
    {
        return leaveApp;
    }

    public void setLeaveApp(boolean value)
    {
        leaveApp = value;
    }

    public void setWebViewHeight(float height)
    {
        // Stored as a float and truncated to int when applied; the default of -1 and any
        // non-positive value leave the layout untouched.
        webViewHeight = height;
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        // apply the requested height, if one was set
        if (webViewHeight > 0)
        {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Views without layout params are skipped, so the height is only applied once params
            // exist.
            if (params != null)
            {
                params.height = (int)webViewHeight;
                view.setLayoutParams(params);
            }
        }

        Log.i(TAG, "onPageFinished() url=" + url);
    }
}
