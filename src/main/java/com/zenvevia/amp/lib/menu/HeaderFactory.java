/*
 * Builds header views for menu items from their headertype extra property: image items get an
 * ImageView filled by the image loader, rotatingimage items a ViewPager, and all others an HTML
 * WebView. getHeaderView inflates the matching cell layout and passes the inner widget to a setup
 * method, then returns that widget rather than the inflated root. The HTML path scales a
 * configured height to the screen width. The image path resizes the view to the loaded bitmap's
 * aspect ratio.
 */
package com.zenvevia.amp.lib.menu;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.device.DeviceInfo;
import com.zenvevia.amp.lib.image.AnimateFirstDisplayListener;
import com.zenvevia.amp.lib.image.ImageParams;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.web.AmpWebViewClient;
import com.zenvevia.amp.lib.web.WebViewManager;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.net.MalformedURLException;
import java.net.URL;

public class HeaderFactory {
	public static final String HEADER_TYPE_IMAGE = "image";
    public static final String HEADER_TYPE_ROTATING_IMAGE = "RotatingImage";
    /**
     * Extra-property key holding the HTML header height as given for a 320-wide reference screen;
     * setupHtmlHeader scales it to the real width.
     */
    public static final String HEADER_HEIGHT_SETTING = "headeritem";
    public static final String HEADER_TYPE_SETTING = "headertype";
    public static final String HEADER_BANNER_HEIGHT = "bannerheight";

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	@Inject protected Provider<ImageLoader> providerForImageLoader;
	
	/**
	 * One client per factory instance; setupHtmlHeader re-initialises it with each header's
	 * content before attaching it.
	 */
	@Inject protected AmpWebViewClient webClient;
	    
    public View getHeaderView(LayoutInflater inflater, ViewGroup parent, Activity ctx, Item row) {

    	View view;
    	String headerType = row.getItemExtraProps().get(HEADER_TYPE_SETTING);
    	
    	// Type names are compared ignoring case, so RotatingImage and rotatingimage both match.
    	if (headerType != null && headerType.equalsIgnoreCase(HEADER_TYPE_IMAGE)) {
	        view = inflater.inflate(R.layout.cell_image_header, parent, false);
	        
	        ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
	        view = setupImageHeader(imageView, row);
        }
        else if (headerType != null && headerType.equalsIgnoreCase(HEADER_TYPE_ROTATING_IMAGE)) {
            view = inflater.inflate(R.layout.cell_header_rotating_image, parent, false);
            
            ViewPager viewPager = (ViewPager) view.findViewById(R.id.view_pager);
            view = setupHeaderRotating(viewPager, row);
        }
        else {
	        view = inflater.inflate(R.layout.cell_header, parent, false);
			
			WebView webview = (WebView)view.findViewById(R.id.webview);
			view = setupHtmlHeader(ctx, webview, row);
        }
    	
    	return view;
    }
    
    /**
     * Same as the method above, using the activity's own inflater.
     */
    public View getHeaderView(Activity ctx, ViewGroup parent, Item row) {
    	
    	LayoutInflater inflater = ctx.getLayoutInflater();
    	return getHeaderView(inflater, parent, ctx, row);
    }
    
    public WebView setupHtmlHeader(Activity ctx, WebView webview, Item row) {

    	// headeritem: height specified in html header item; scaled by the screen width
        webview.setVerticalScrollBarEnabled(false);
        webview.setHorizontalScrollBarEnabled(false);
        webview.setBackgroundColor(0); // transparent
        webview.getSettings().setJavaScriptEnabled(true);
        
        String content = row.getContent();

        WebViewManager man = new WebViewManager(row.getId());
            content = man.reformatHtml(content, row.getItemType());
        // For example, with headeritem 100 on a 720-wide screen: 0.5 + 100 * (720 / 320) = 225.5,
        // cast to 225; adding 0.5 before the cast rounds to the nearest int. Without headeritem
        // the value stays -1, and the client receives that.
        final double minWidth = 320.0; // reference width the header height is given for
        double width = -1;
        
        if (row.getItemExtraProps().get(HEADER_HEIGHT_SETTING) != null) {
    
			// A non-numeric value throws NumberFormatException.
			int height = Integer.valueOf(row.getItemExtraProps().get(HEADER_HEIGHT_SETTING));
	        int screenWidth = LibraryApplication.getScreenWidth();
	        width = (double)screenWidth; // match width of screen
	        width = 0.5 + (double)height * (width/minWidth); // height(of minWidth screen) * (curWidth/minWidth)
        
	        ViewGroup.LayoutParams params = webview.getLayoutParams();
	        // The scaled height goes on the view only when it already has layout params; the
	        // client gets it either way.
	        if (params != null) {
	        	params.height = (int)width;
	        }
        }
        
        // The client is initialised with content and height before it is attached and the page is
        // loaded.
        webClient.init(ctx, content);
        webClient.setWebViewHeight((float)width);
        
        webview.setWebViewClient(webClient);
        webview.loadDataWithBaseURL("file:///android_res/drawable/", content, "text/html", "UTF8", null);

        return webview;
    }
    
    public ImageView setupImageHeader(ImageView imageView, Item row) {
    	
    	URL url = null;
        // A malformed content URL is only logged; the ImageView is returned with nothing loaded.
        try {
		     url = new URL(row.getContent());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
       
        if(url != null) {
        	int width = LibraryApplication.getScreenWidth();
        	// Width is the screen width, and -1 leaves the height unspecified for the image
        	// options.
        	int height = -1;
        	ImageParams params = new ImageParams(width, height, false);
            DisplayImageOptions options = params.createNewOptions();
            
	        providerForImageLoader.get().displayImage(
	        	url.toString(), imageView,
	        	options,
	        	new ImageHeaderListener());

        }    	
        
        return imageView;
    }
    
    /**
     * After the parent listener's first-display handling, sets the view height so the image spans
     * the screen width at its own aspect ratio. For example, a 400x200 bitmap on a 1080-wide
     * screen gives 200 * (1080 / 400) = 540.
     */
    private class ImageHeaderListener extends AnimateFirstDisplayListener {
    	@Override
    	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			super.onLoadingComplete(imageUri, view, loadedImage);
			// adjust height to match the ratio of the width of the image
			int newHeight = (int) (loadedImage.getHeight() * ((double)DeviceInfo.getScreenWidth()/loadedImage.getWidth()));
			ViewGroup.LayoutParams params = view.getLayoutParams();
			Log.d(TAG + "-onLoadingComplete():", "params=" + params);
			if (params != null) {
				params.height = newHeight;
			}
			
		}
    }

    public ViewPager setupHeaderRotating(ViewPager viewPager, Item row) {
    	// rotating header is turned off; the pager is returned unchanged
	    return viewPager;
    }
    
    
    /**
     * Static, so ImageHeaderListener above can use it even though it is declared last.
     */
    private static String TAG = "Head-HeaderFactory";
}
