/*
 * Shows one feed article: its title, an optional header image, and an interaction bar with a
 * full-article button and a share button. Everything it displays comes from its arguments, read
 * under the public key constants below. LocalRssMenuFragment uses the same constants as extra
 * names on the intent that starts LocalRssActivity. The view is inflated through PageFragment, and
 * displayInteractionBar and setupInteractionBar override PageFragment hooks to build the bar over
 * the layout's web view. Both buttons use the LINK_ARG value: one opens it in UrlActivity, the
 * other sends it as plain text through ACTION_SEND.
 */
package com.zenvevia.amp.lib.rss;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.device.DeviceInfo;
import com.zenvevia.amp.lib.image.AnimateFirstDisplayListener;
import com.zenvevia.amp.lib.image.ImageParams;
import com.zenvevia.amp.lib.uielements.InteractionBar;
import com.zenvevia.amp.lib.uielements.InteractionBarButton;
import com.zenvevia.amp.lib.uielements.ObservableWebView;
import com.zenvevia.amp.lib.web.AbstractWebviewManager;
import com.zenvevia.amp.lib.web.PageFragment;
import com.zenvevia.amp.lib.web.UrlActivity;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nostra13.universalimageloader.core.ImageLoader;

public class LocalRssFragment extends PageFragment implements AbstractWebviewManager.WebviewManagerDelegate
{
	@SuppressWarnings("unused")
	private static final String TAG = LocalRssFragment.class.getSimpleName();	
	
    /**
     * Argument keys; LocalRssMenuFragment.handleItemClick puts values under these same constants,
     * so renaming one must be matched there.
     */
    public static final String RSS_TITLE_ARG = "RssTitle";
    public static final String LINK_ARG = "Link";
    public static final String TITLE_COLOR_ARG = "TitleColor";
    public static final String DES_COLOR_ARG = "DescriptionColor";
    public static final String IMAGE_PATH_ARG = "ImagePath";
    
	private InteractionBar interactionBar;
	
	@Inject 
	protected Provider<ImageLoader> providerForImageLoader;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// PageFragment's overload inflates the given layout, so the ids looked up below must exist
		// in R.layout.local_rss.
		View v = super.onCreateView(inflater, container, savedInstanceState, R.layout.local_rss);
		TextView titleTxt = (TextView)v.findViewById(R.id.rss_title);
		titleTxt.setText(getArguments().getString(RSS_TITLE_ARG));
		setTextColor(titleTxt);
		
		// The header image is optional: without IMAGE_PATH_ARG no load is started and the
		// ImageView stays as the layout defines it.
		String imagePath = getArguments().getString(IMAGE_PATH_ARG);
		if(imagePath != null) {
			ImageView imageView = (ImageView)v.findViewById(R.id.image);
			// The image is requested at the device's screen width, and the display options are
			// built from these ImageParams.
			ImageParams imageParams = new ImageParams(DeviceInfo.getScreenWidth(), -1, false);
			// The loader is fetched from the injected Provider each time a view is created, and
			// displayImage loads into the ImageView asynchronously.
			ImageLoader providedLoader = providerForImageLoader.get();
			providedLoader.displayImage(imagePath, imageView, imageParams.createNewOptions(), new AnimateFirstDisplayListener());
		}
		
		return v;	
	}
	
	@Override
	protected boolean displayInteractionBar()
	{
		return true;
	}

	@Override
	protected void setupInteractionBarSettings(int interactionBarSettingsId)
	{
		
		
	}
	
	@Override
	protected void setupInteractionBar(View v)
	{
		interactionBar = (InteractionBar)v.findViewById(R.id.interaction_bar);
		interactionBar.setVisibility(View.VISIBLE);
		// The bar is initialised with the layout's ObservableWebView before any button is added.
		interactionBar.init(((ObservableWebView) v.findViewById(R.id.webview)));
		
		// Each button is created in code, added to the bar, and then given a click listener that
		// calls the matching private method.
		InteractionBarButton fullArticleButton = new InteractionBarButton(getActivity(), null);
		fullArticleButton.setButtonType(5);
		fullArticleButton.setText(R.string.full_article);
		interactionBar.addButton(fullArticleButton);
		fullArticleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewArticle();
			}
		});
			                        
		InteractionBarButton shareButton = new InteractionBarButton(getActivity(), null);
		shareButton.setButtonType(5);
		shareButton.setText(R.string.share);
		interactionBar.addButton(shareButton);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareArticle();
			}
		});
	}
	
	private void viewArticle() {
		// UrlActivity receives the article link under "Content" and the full-article label under
		// "Name".
		Intent viewIntent = new Intent(getActivity(), UrlActivity.class);
		viewIntent.putExtra("Content", getArguments().getString(LINK_ARG));
		viewIntent.putExtra("Name", getString(R.string.full_article));
		startActivity(viewIntent);
	}
	
	private void shareArticle() {
		// The share text is only the article link, with the article title as its subject.
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getArguments().getString(RSS_TITLE_ARG));
		shareIntent.putExtra(Intent.EXTRA_TEXT, getArguments().getString(LINK_ARG));
		shareIntent.setType("text/plain");
		startActivity(shareIntent);
	}
}
