/*
 * Builds a header view and inserts it at the top of a parent ViewGroup, based on an Item's extra
 * props: a single scaled image, a rotating image banner, or an HTML WebView by default. For the
 * banner, a JSON array of image configs is parsed into list_ic, each entry becomes one ViewFlipper
 * child in list order, and the title and subtitle labels are always read from list_ic at the
 * flipper's current child index. A single-thread scheduler advances the banner every
 * mImageRotationSeconds by posting the flip to the UI thread, and the back and forward arrows
 * cancel and restart that schedule. A pager adapter and rotateImage drive a LoopViewPager from the
 * same list_ic.
 */
package com.zenvevia.amp.lib.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.image.AnimateFirstDisplayListener;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.image.ImageParams;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.util.PxConverter;
import com.zenvevia.amp.lib.web.WebViewManager;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class StaticHeaderManager {
	
	/**
	 * The header placed by the WebView or static image path; while non-null, every setup method
	 * skips building a new header.
	 */
	private View headerLayout;
    private LoopViewPager viewPager;
	
	public static final String TAG = "Head-StaticHeaderManager";
	/**
	 * Raw JSON array taken from the "imageconfiguration" prop; it is parsed into list_ic on each
	 * rotating setup.
	 */
	String imageConfiguration;
	/**
	 * One entry per banner image, in the same order as the ViewFlipper children and pager pages.
	 * The click listeners, the rotator and the adapter all index into it, so replacing it affects
	 * the labels of any header already built.
	 */
	List<ImageConfig> list_ic = new ArrayList<ImageConfig>();
	
	/**
	 * Auto-rotation period in seconds, used both as the initial delay and as the repeat interval.
	 * It stays 1 unless a "rotationtime" prop sets it.
	 */
	private int mImageRotationSeconds = 1;
	/**
	 * One thread drives the auto-rotation. Each restart cancels the previous future, so only one
	 * rotation schedule is active per header; the rotation shuts it down once the activity finishes.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	public Runnable timerRunnable;

	/**
	 * The rotator for the most recent rotating setup. The arrow listeners read this field when
	 * tapped, so they reschedule whichever runnable is stored here at that moment.
	 */
	Runnable rotatorRunnable;
	/**
	 * Handle to the active rotation schedule. It must be set before any arrow tap, because the tap
	 * handlers cancel it first.
	 */
	ScheduledFuture scheduledFuture;
	
	@Inject
	protected Provider<ImageLoader> providerForImageLoader;

	/**
	 * Picks the header kind from the "headertype" prop, compared case-insensitively. "image" gives
	 * a static image, "RotatingImage" gives the flipper banner, and any other value, including a
	 * missing one, renders item content in a WebView.
	 */
	public void setupStaticHeader(Activity activity, ViewGroup parent, Item item){

		Log.d(TAG+"-setupStaticHeader():","headerLayout="+headerLayout);

		if(headerLayout == null){
			
			Log.d(TAG+"-setupStaticHeader():","item.getItemExtraProps()="+item.getItemExtraProps());
			
			// Without extra props there is no header type or height to work from, so no header is
			// added.
			if(item.getItemExtraProps() == null){
				return;
			}
			
			String headerType = item.getItemExtraProps().get("headertype");

			Log.d(TAG+"-setupStaticHeader():","headerType="+headerType);

			
			if(headerType!=null && headerType.equalsIgnoreCase("image")){
				this.setupStaticImageHeader(parent, activity, item);
			}
			else if(headerType!=null && headerType.equalsIgnoreCase("RotatingImage")){
				setupRotatingImageHeader2(parent, activity, item);
			}
			else {
				LayoutInflater inflator = LayoutInflater.from(activity);

				headerLayout = (WebView)inflator.inflate(R.layout.cell_header, null);

				WebView webview = (WebView)headerLayout.findViewById(R.id.webview);

				webview.setHorizontalScrollBarEnabled(false);
				webview.setBackgroundColor(Color.TRANSPARENT);

				// The default of 80 design units applies when "headeritem" is absent. A value that
				// is present must parse as an integer.
				int height = 80;
				String headerHeight = item.getItemExtraProps().get("headeritem");

				if(headerHeight!=null){
					height = Integer.valueOf(headerHeight);
				}

				int width = LibraryApplication.getScreenWidth();
				// Scales a height given for a 320-unit-wide design to the real screen width and
				// rounds to the nearest pixel. For example, height 50 on a 1080 px screen gives
				// 50*1080/320 = 168.75, plus 0.5 = 169.25, which casts to 169.
				double heightPx = height*(double)width/320+0.5;
				Log.d(TAG, "setting header height:"+heightPx);
				webview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int)heightPx));


				// the header is display-only, so touches are consumed
				webview.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});

				String content = item.getContent();

				//reformat for the webivew here
				WebViewManager wvMan = new WebViewManager(Color.WHITE);
				content = wvMan.reformatHtml(content, item.getItemType());


				// The base URL lets relative image references in the HTML resolve against the
				// app's drawable resources.
				webview.loadDataWithBaseURL("file:///android_res/drawable/", content, "text/html", "UTF8", null);
				// Index 0 places the header above all existing children of parent.
				parent.addView(headerLayout, 0);
			}
		}
	}
	
	
	
	/**
	 * Builds the rotating banner, adds it at the top of parent and starts the auto-rotation. At
	 * least one config entry is required, because the first entry supplies the label background
	 * and the text justification. The header is not stored in headerLayout, so this guard does not
	 * stop a second call from adding another banner.
	 */
	public void setupRotatingImageHeader2(ViewGroup parent, final Activity activity, Item item){
		
		Log.d(TAG+"-setupRotatingImageHeader2():","item="+item);
		Log.d(TAG+"-setupRotatingImageHeader2():","itemType="+item.getItemType());
		
		if(headerLayout == null){
			
			Log.d(TAG+"-setupRotatingImageHeader():","item.getItemExtraProps()="+item.getItemExtraProps());
			
			
			Map<String, String> mapIEP = item.getItemExtraProps();
			
			Log.d(TAG+"-setupRotatingImageHeader():","mapIEP="+mapIEP);

			imageConfiguration = mapIEP.get("imageconfiguration");
			
			Log.d(TAG+"-setupRotatingImageHeader():","imageConfiguration="+imageConfiguration);
	
			// Prop keys are looked up in lower case, so this reads "bannertitlebackgroundcolor".
			String color = mapIEP.get("BannerTitleBackgroundColor".toLowerCase());
			final int backgroundColor = ColorService.getColorInt(color);
		
			final String color1;
			final String color2;
			int textColor1, textColor2;

			color = mapIEP.get("BannerTitleColor".toLowerCase());
			color1 = color;
			textColor1 = ColorService.getColorInt(color);
	
			color = mapIEP.get("BannerSubtitleColor".toLowerCase());
			color2 = color;
			textColor2 = ColorService.getColorInt(color);
			
			String imageRotationSecondsString = mapIEP.get("rotationtime");

			// A non-numeric value such as "abc" throws NumberFormatException, which is caught
			// here, so the previous period stays in effect.
			if(imageRotationSecondsString!=null){
				try{
					int rotationSeconds = Integer.valueOf(imageRotationSecondsString);
					// A negative setting such as "-5" becomes a 5 second interval. Zero keeps the last value.
					if(rotationSeconds != 0) mImageRotationSeconds = Math.abs(rotationSeconds);
					Log.d(TAG+"-setupRotatingImageHeader():","mImageRotationSeconds="+mImageRotationSeconds);

				}
				catch(NumberFormatException nfe){
					nfe.printStackTrace();
				}
			}


			// With UPPER_CAMEL_CASE, Gson matches the JSON keys ImageUrl, Justification, Subtitle,
			// TargetPath and Title to the ImageConfig fields of the same name.
			GsonBuilder builder = new GsonBuilder();
			builder.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
					
			Gson gson = builder.create();
			ImageConfig[] c1 = gson.fromJson(imageConfiguration, ImageConfig[].class);
			
			list_ic = new ArrayList<ImageConfig>();
			
			list_ic.addAll(Arrays.asList(c1));
			
			Log.d(TAG, "list_ic="+list_ic);
			
			// The banner-wide colours from the props are copied onto every entry, overriding
			// anything the JSON set for them.
			for(ImageConfig ic:list_ic){
				ic.color1 = ColorService.getColorHex(color1, false);
				ic.color2 = ColorService.getColorHex(color2, false);
				ic.color_back = backgroundColor;
			}
			
			LayoutInflater inflator = LayoutInflater.from(activity);
			
			final View rl_header = inflator.inflate(R.layout.cell_header_rotating_image2, null);
			final ViewFlipper viewFlipper = (ViewFlipper)rl_header.findViewById(R.id.view_flipper);

			int height = 80;
			String hh = item.getItemExtraProps().get("bannerheight");
			Log.d(TAG+"-setupRotatingImageHeader2():","hh="+hh);

			// An empty string is treated like a missing prop and keeps the default of 80.
			if(hh !=null && hh.length()>0){
				height = Integer.valueOf(hh);
			}

			int width = LibraryApplication.getScreenWidth();

			Log.d(TAG+"-setupRotatingImageHeader2():","height="+height);
			Log.d(TAG+"-setupRotatingImageHeader2():","width="+width);
			// Uses the same 320-unit scaling as the WebView header. For example, 80 on a 720 px
			// screen gives 180 + 0.5, which truncates to 180.
			double heightPx = (double)height*(double)width/320+0.5;
			 
			float hpx = PxConverter.convertPixelsToDp(height);
			Log.d(TAG+"-setupRotatingImageHeader2():","hpx="+hpx);
			Log.d(TAG+"-setupRotatingImageHeader2():"," int hpx="+(int)hpx);
			
			Log.d(TAG+"-setupRotatingImageHeader2():","height="+height);

			Log.d(TAG+"-setupRotatingImageHeader2():","heightPx="+heightPx);

			int heightPxInt = (int)heightPx;
			Log.d(TAG+"-setupRotatingImageHeader2():","heightPxInt="+heightPxInt);

			RelativeLayout.LayoutParams lp0 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, heightPxInt);

			rl_header.setLayoutParams(lp0);

			// The banner is attached before its children are filled in. The images then load into
			// views that are already in the hierarchy.
			parent.addView(rl_header, 0);
			
			LinearLayout ll_label = (LinearLayout)rl_header.findViewById(R.id.ll_label);
			ll_label.setBackgroundColor(list_ic.get(0).color_back);
			
			LinearLayout ll_text = (LinearLayout)rl_header.findViewById(R.id.ll_text);

			TextView tv1 = new TextView(activity);
			tv1.setEllipsize(TextUtils.TruncateAt.END);
			tv1.setTextSize(14);
			tv1.setSingleLine();
			tv1.setId(R.id.tv_title);
			tv1.setTypeface(null, Typeface.BOLD);
			tv1.setTextColor(textColor1);

			TextView tv2 = new TextView(activity);
			tv2.setEllipsize(TextUtils.TruncateAt.END);
			tv2.setTextSize(12);
			tv2.setSingleLine();
			tv2.setId(R.id.tv_subtitle);
			tv2.setTextColor(textColor2);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			// Only the first entry's justification positions both labels. "left" or "right" in any
			// case, since getJustification lower-cases it, aligns them to that side; anything else
			// centres them.
			ImageConfig _ic = list_ic.get(0);
			
			int just = 0;
			
			if(_ic.getJustification().equals("left".toLowerCase())){
				just = Gravity.LEFT;
			}
			else if(_ic.getJustification().equals("right".toLowerCase())){
				just = Gravity.RIGHT;
			}
			
			lp.gravity = Gravity.CENTER;
			
			if(just == Gravity.LEFT) lp.gravity = Gravity.LEFT;
			else if(just == Gravity.RIGHT) lp.gravity = Gravity.RIGHT;
			
			ll_text.addView(tv1, lp);
			ll_text.addView(tv2, lp);
			
					
			View iv_back = rl_header.findViewById(R.id.iv_back);
			// showPrevious wraps around. With three images showing index 0, a back tap shows index
			// 2 and labels it from list_ic.get(2). This works because child index equals list
			// position.
			iv_back.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View vv) {
					Log.d(TAG+"-onClick():","back v.id="+vv.getId());
					
					viewFlipper.setInAnimation(activity, R.anim.slide_in_left);
		        	viewFlipper.setOutAnimation(activity, R.anim.slide_out_right);
		        	
		        	viewFlipper.showPrevious();
		        	View v = viewFlipper.getCurrentView();
		        	int index = viewFlipper.indexOfChild(v);

					TextView t1 = (TextView) rl_header.findViewById(R.id.tv_title);
					t1.setText(list_ic.get(index).getTitle());
					
					TextView t2 = (TextView) rl_header.findViewById(R.id.tv_subtitle);
					t2.setText(list_ic.get(index).getSubtitle());
					
					// restart the automatic rotation after a manual flip
					scheduledFuture.cancel(true);				
					scheduledFuture = scheduler.scheduleAtFixedRate(rotatorRunnable, mImageRotationSeconds, mImageRotationSeconds, TimeUnit.SECONDS);

				}
			});

			
			View iv_forward = rl_header.findViewById(R.id.iv_forward);
			// Mirrors the back arrow in the other direction. showNext wraps from the last child to
			// index 0, and the schedule restarts so the next automatic flip comes a full interval
			// after the tap.
			iv_forward.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.d(TAG+"-onClick():","forward");
					
					viewFlipper.setInAnimation(activity, R.anim.slide_in_right);
		        	viewFlipper.setOutAnimation(activity, R.anim.slide_out_left);
		        	
		        	viewFlipper.showNext();
		        	int index = viewFlipper.indexOfChild(viewFlipper.getCurrentView());

					TextView t1 = (TextView) rl_header.findViewById(R.id.tv_title);
					t1.setText(list_ic.get(index).getTitle());

					TextView t2 = (TextView) rl_header.findViewById(R.id.tv_subtitle);
					t2.setText(list_ic.get(index).getSubtitle());
					
					scheduledFuture.cancel(true);				
					scheduledFuture = scheduler.scheduleAtFixedRate(rotatorRunnable, mImageRotationSeconds, mImageRotationSeconds, TimeUnit.SECONDS);

				}
			});
			
			// A tap on the banner acts on the entry currently shown. A null target does nothing,
			// and a target that neither contains "http" nor starts with "internal" is also
			// ignored.
			viewFlipper.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View vx) {
					int index = viewFlipper.indexOfChild(viewFlipper.getCurrentView());
					Log.d(TAG+"-setupRotatingImageHeader2():","index="+index);

					String target = list_ic.get(index).getTargetPath();
					Log.d(TAG+"-onTouch():","target="+target);
					
					if(target == null){
						return;
					}
					// The check is a substring match, so any target containing "http" anywhere is
					// opened with ACTION_VIEW in an external viewer.
					if(target.contains("http")){
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(target));
						activity.startActivity(i);
					}
					else if(target.startsWith("internal")){
						String rowId = target.replaceFirst("internal://", "");
						
						if(rowId.endsWith("/")){
							rowId = rowId.substring(0, rowId.length()-1);
						}
						
						int itemSubItemId = Integer.parseInt(rowId);
						int itemId = ItemManager.getItemIdForItemSubItem(itemSubItemId);
						Item item = ItemManager.getItemForId(itemId);
						
						Factory.getNavigationManager().handleItemClickAndLoadActivity(activity, 0, item);
					}
				}
			});

			// The scheduler runs this off the main thread, so the flip and text updates are posted
			// back to the UI thread. Views may only be changed there. Once the activity is
			// finishing, the scheduler is shut down and its thread ends.
			rotatorRunnable = new Runnable(){
				@Override
				public void run() {
					if (activity.isFinishing()) {
						scheduler.shutdown();
						return;
					}
	
					// The finishing check runs on the scheduler thread. Only the view changes are
					// posted to the UI thread.
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							viewFlipper.setInAnimation(activity, R.anim.slide_in_right);
				        	viewFlipper.setOutAnimation(activity, R.anim.slide_out_left);
				        	
				        	viewFlipper.showNext();
				        	int index = viewFlipper.indexOfChild(viewFlipper.getCurrentView());

							TextView t1 = (TextView) rl_header.findViewById(R.id.tv_title);
							t1.setText(list_ic.get(index).getTitle());
							
							TextView t2 = (TextView) rl_header.findViewById(R.id.tv_subtitle);
							t2.setText(list_ic.get(index).getSubtitle());

						}
					});
			    } 
			};
			  
			// A height of -1 is passed with the screen width for these image options. The same
			// params object builds fresh options for each image.
			final ImageParams customParams = new ImageParams(LibraryApplication.getScreenWidth(), -1, false);

			// Adds one flipper page per config, in list order, which keeps flipper child index
			// equal to list_ic position. displayImage loads each image asynchronously into its
			// ImageView.
			for(ImageConfig ic:list_ic){
			
				String imagePath = ic.getImageUrl();
				
				RelativeLayout rl = (RelativeLayout)inflator.inflate(R.layout.rotating_header, null);

				ImageView imageView = (ImageView)rl.findViewById(R.id.image);

				
				providerForImageLoader.get().displayImage(imagePath, imageView, customParams.createNewOptions(), new AnimateFirstDisplayListener());
				
				viewFlipper.addView(rl);
				
				// Appending children leaves the first child displayed. This index therefore stays
				// 0 during the loop, and the labels end up showing the first entry.
				int index = viewFlipper.indexOfChild(viewFlipper.getCurrentView());
				
				TextView t1 = (TextView) rl_header.findViewById(R.id.tv_title);
				t1.setText(list_ic.get(index).getTitle());	
				
				TextView t2 = (TextView) rl_header.findViewById(R.id.tv_subtitle);
				t2.setText(list_ic.get(index).getSubtitle());
			}
			
			// Scheduling happens last, after rotatorRunnable is assigned. With a period of 5, the
			// first automatic flip comes at 5 seconds and then every 5 seconds.
			scheduledFuture = scheduler.scheduleAtFixedRate(rotatorRunnable, mImageRotationSeconds, mImageRotationSeconds, TimeUnit.SECONDS);
		}
	}


	/**
	 * Builds the same rotating banner as setupRotatingImageHeader2, but does not add it to parent.
	 * It returns the header instead, or null when headerLayout is already set. The auto-rotation
	 * still starts here, before the returned view is placed anywhere.
	 */
	public View setupRotatingImageHeader3(ViewGroup parent, final Activity activity, Item item){

		Log.d(TAG+"-setupRotatingImageHeader2():","item="+item);
		Log.d(TAG+"-setupRotatingImageHeader2():","itemType="+item.getItemType());

		View rl_header=null;
		if(headerLayout == null){

			Log.d(TAG+"-setupRotatingImageHeader():","item.getItemExtraProps()="+item.getItemExtraProps());


			Map<String, String> mapIEP = item.getItemExtraProps();

			Log.d(TAG+"-setupRotatingImageHeader():","mapIEP="+mapIEP);

			imageConfiguration = mapIEP.get("imageconfiguration");

			Log.d(TAG+"-setupRotatingImageHeader():","imageConfiguration="+imageConfiguration);

			String color = mapIEP.get("BannerTitleBackgroundColor".toLowerCase());
			final int backgroundColor = ColorService.getColorInt(color);

			final String color1;
			final String color2;
			int textColor1, textColor2;

			color = mapIEP.get("BannerTitleColor".toLowerCase());
			color1 = color;
			textColor1 = ColorService.getColorInt(color);

			color = mapIEP.get("BannerSubtitleColor".toLowerCase());
			color2 = color;
			textColor2 = ColorService.getColorInt(color);

			String imageRotationSecondsString = mapIEP.get("rotationtime");

			if(imageRotationSecondsString!=null){
				try{
					int rotationSeconds = Integer.valueOf(imageRotationSecondsString);
					if(rotationSeconds != 0) mImageRotationSeconds = Math.abs(rotationSeconds);
					Log.d(TAG+"-setupRotatingImageHeader():","mImageRotationSeconds="+mImageRotationSeconds);

				}
				catch(NumberFormatException nfe){
					nfe.printStackTrace();
				}
			}


			GsonBuilder builder = new GsonBuilder();
			builder.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);

			Gson gson = builder.create();
			ImageConfig[] c1 = gson.fromJson(imageConfiguration, ImageConfig[].class);

			list_ic = new ArrayList<ImageConfig>();

			list_ic.addAll(Arrays.asList(c1));

			Log.d(TAG, "list_ic="+list_ic);

			for(ImageConfig ic:list_ic){
				ic.color1 = ColorService.getColorHex(color1, false);
				ic.color2 = ColorService.getColorHex(color2, false);
				ic.color_back = backgroundColor;
			}

			LayoutInflater inflator = LayoutInflater.from(activity);

			rl_header = inflator.inflate(R.layout.cell_header_rotating_image2, null);
			final ViewFlipper viewFlipper = (ViewFlipper)rl_header.findViewById(R.id.view_flipper);

			int height = 80;
			String hh = item.getItemExtraProps().get("bannerheight");
			Log.d(TAG+"-setupRotatingImageHeader2():","hh="+hh);

			if(hh !=null && hh.length()>0){
				height = Integer.valueOf(hh);
			}

			int width = LibraryApplication.getScreenWidth();

			Log.d(TAG+"-setupRotatingImageHeader2():","height="+height);
			Log.d(TAG+"-setupRotatingImageHeader2():","width="+width);
			double heightPx = (double)height*(double)width/320+0.5;

			float hpx = PxConverter.convertPixelsToDp(height);
			Log.d(TAG+"-setupRotatingImageHeader2():","hpx="+hpx);
			Log.d(TAG+"-setupRotatingImageHeader2():"," int hpx="+(int)hpx);

			Log.d(TAG+"-setupRotatingImageHeader2():","height="+height);

			Log.d(TAG+"-setupRotatingImageHeader2():","heightPx="+heightPx);

			int heightPxInt = (int)heightPx;
			Log.d(TAG+"-setupRotatingImageHeader2():","heightPxInt="+heightPxInt);

			RelativeLayout.LayoutParams lp0 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, heightPxInt);

			rl_header.setLayoutParams(lp0);

			LinearLayout ll_label = (LinearLayout)rl_header.findViewById(R.id.ll_label);
			ll_label.setBackgroundColor(list_ic.get(0).color_back);

			LinearLayout ll_text = (LinearLayout)rl_header.findViewById(R.id.ll_text);

			TextView tv1 = new TextView(activity);
			tv1.setEllipsize(TextUtils.TruncateAt.END);
			tv1.setTextSize(14);
			tv1.setSingleLine();
			tv1.setId(R.id.tv_title);
			tv1.setTypeface(null, Typeface.BOLD);
			tv1.setTextColor(textColor1);

			TextView tv2 = new TextView(activity);
			tv2.setEllipsize(TextUtils.TruncateAt.END);
			tv2.setTextSize(12);
			tv2.setSingleLine();
			tv2.setId(R.id.tv_subtitle);
			tv2.setTextColor(textColor2);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			ImageConfig _ic = list_ic.get(0);

			int just = 0;

			if(_ic.getJustification().equals("left".toLowerCase())){
				just = Gravity.LEFT;
			}
			else if(_ic.getJustification().equals("right".toLowerCase())){
				just = Gravity.RIGHT;
			}

			lp.gravity = Gravity.CENTER;

			if(just == Gravity.LEFT) lp.gravity = Gravity.LEFT;
			else if(just == Gravity.RIGHT) lp.gravity = Gravity.RIGHT;

			ll_text.addView(tv1, lp);
			ll_text.addView(tv2, lp);


			View iv_back = rl_header.findViewById(R.id.iv_back);
			// rl_header is reassigned after it is declared, so the anonymous listeners below
			// capture this final copy instead.
			final View finalHeader = rl_header;
			iv_back.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View vv) {
					Log.d(TAG+"-onClick():","back v.id="+vv.getId());

					viewFlipper.setInAnimation(activity, R.anim.slide_in_left);
					viewFlipper.setOutAnimation(activity, R.anim.slide_out_right);

					viewFlipper.showPrevious();
					View v = viewFlipper.getCurrentView();
					int index = viewFlipper.indexOfChild(v);

					TextView t1 = (TextView) finalHeader.findViewById(R.id.tv_title);
					t1.setText(list_ic.get(index).getTitle());

					TextView t2 = (TextView) finalHeader.findViewById(R.id.tv_subtitle);
					t2.setText(list_ic.get(index).getSubtitle());

					// restart the automatic rotation after a manual flip
					scheduledFuture.cancel(true);
					scheduledFuture = scheduler.scheduleAtFixedRate(rotatorRunnable, mImageRotationSeconds, mImageRotationSeconds, TimeUnit.SECONDS);

				}
			});


			View iv_forward = rl_header.findViewById(R.id.iv_forward);
			iv_forward.setOnClickListener(new View.OnClickListener() {


				@Override
				public void onClick(View v) {
					Log.d(TAG+"-onClick():","forward");

					viewFlipper.setInAnimation(activity, R.anim.slide_in_right);
					viewFlipper.setOutAnimation(activity, R.anim.slide_out_left);

					viewFlipper.showNext();
					int index = viewFlipper.indexOfChild(viewFlipper.getCurrentView());

					TextView t1 = (TextView) finalHeader.findViewById(R.id.tv_title);
					t1.setText(list_ic.get(index).getTitle());

					TextView t2 = (TextView) finalHeader.findViewById(R.id.tv_subtitle);
					t2.setText(list_ic.get(index).getSubtitle());

					scheduledFuture.cancel(true);
					scheduledFuture = scheduler.scheduleAtFixedRate(rotatorRunnable, mImageRotationSeconds, mImageRotationSeconds, TimeUnit.SECONDS);

				}
			});

			viewFlipper.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View vx) {
					int index = viewFlipper.indexOfChild(viewFlipper.getCurrentView());
					Log.d(TAG+"-setupRotatingImageHeader2():","index="+index);

					String target = list_ic.get(index).getTargetPath();
					Log.d(TAG+"-onTouch():","target="+target);

					if(target == null){
						return;
					}
					if(target.contains("http")){
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(target));
						activity.startActivity(i);
					}
					else if(target.startsWith("internal")){
						String rowId = target.replaceFirst("internal://", "");

						if(rowId.endsWith("/")){
							rowId = rowId.substring(0, rowId.length()-1);
						}

						int itemSubItemId = Integer.parseInt(rowId);
						int itemId = ItemManager.getItemIdForItemSubItem(itemSubItemId);
						Item item = ItemManager.getItemForId(itemId);

						Factory.getNavigationManager().handleItemClickAndLoadActivity(activity, 0, item);
					}
				}
			});

			rotatorRunnable = new Runnable(){
				@Override
				public void run() {
					if (activity.isFinishing()) {
						scheduler.shutdown();
						return;
					}

					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							viewFlipper.setInAnimation(activity, R.anim.slide_in_right);
							viewFlipper.setOutAnimation(activity, R.anim.slide_out_left);

							viewFlipper.showNext();
							int index = viewFlipper.indexOfChild(viewFlipper.getCurrentView());

							TextView t1 = (TextView) finalHeader.findViewById(R.id.tv_title);
							t1.setText(list_ic.get(index).getTitle());

							TextView t2 = (TextView) finalHeader.findViewById(R.id.tv_subtitle);
							t2.setText(list_ic.get(index).getSubtitle());

						}
					});
				}
			};

			final ImageParams customParams = new ImageParams(LibraryApplication.getScreenWidth(), -1, false);

			for(ImageConfig ic:list_ic){

				String imagePath = ic.getImageUrl();

				RelativeLayout rl = (RelativeLayout)inflator.inflate(R.layout.rotating_header, null);

				ImageView imageView = (ImageView)rl.findViewById(R.id.image);


				providerForImageLoader.get().displayImage(imagePath, imageView, customParams.createNewOptions(), new AnimateFirstDisplayListener());

				viewFlipper.addView(rl);

				int index = viewFlipper.indexOfChild(viewFlipper.getCurrentView());

				TextView t1 = (TextView) rl_header.findViewById(R.id.tv_title);
				t1.setText(list_ic.get(index).getTitle());

				TextView t2 = (TextView) rl_header.findViewById(R.id.tv_subtitle);
				t2.setText(list_ic.get(index).getSubtitle());
			}

			scheduledFuture = scheduler.scheduleAtFixedRate(rotatorRunnable, mImageRotationSeconds, mImageRotationSeconds, TimeUnit.SECONDS);
		}
		// null means the headerLayout guard skipped building.
		return rl_header;
	}


    
    /**
     * Shows item content as an image path, sized to the screen width and scaled from the
     * "headeritem" prop. The result is stored in headerLayout, so later setup calls on this
     * manager add nothing.
     */
    private void setupStaticImageHeader(ViewGroup parent, Activity activity, Item item){

    	Log.d(TAG+"-setupStaticImageHeader():","item.getName()="+item.getName());

    	if(headerLayout == null){

    		LayoutInflater inflator = LayoutInflater.from(activity);

    		ImageView imageView = (ImageView)inflator.inflate(R.layout.cell_image_header, null);

    		// No default applies here, unlike the WebView path. "headeritem" must be present and
    		// numeric, or valueOf throws.
    		int height = Integer.valueOf(item.getItemExtraProps().get("headeritem"));
    		int width = LibraryApplication.getScreenWidth();
    		double heightPx = height*(double)width/320+0.5;

    		String imagePath = item.getContent();

    		imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)heightPx));
    		// The drawable is requested with the screen width as its maximum dimension, matching
    		// the view's full-width layout.
    		imageView.setImageDrawable(ImageFinder.getDrawableMaxDimension(imagePath, width));

    		headerLayout = imageView;
    		parent.addView(headerLayout, 0);
    	}
    }
	
	/**
	 * Supplies one RotatingHeaderFragment per list_ic entry to a pager. The count is read live
	 * from list_ic, so a new setup changes which entries it serves.
	 */
	protected class RotatingImageAdapter extends FragmentPagerAdapter {
		
		Context c;

		public RotatingImageAdapter(FragmentManager fm, Context _c) {
            super(fm);
            c = _c;
        }

        @Override
        public Fragment getItem(int position) {

            // LoopViewPager positions are mapped back into 0..getCount()-1 before indexing
            // list_ic.
            position = LoopViewPager.toRealPosition(position, getCount());
            
            Log.d(TAG+"-getItem():","position ="+position+" getCount="+getCount());

            ImageConfig ic = list_ic.get(position);

            return getFragmentForItem(ic);
        }

        @Override
        public int getCount() {
        	return list_ic.size();
        }
        
        /**
         * Each call creates a new fragment for the entry, passing along the context given at
         * construction.
         */
        public Fragment getFragmentForItem(ImageConfig _ic){
        	Fragment fragment = RotatingHeaderFragment.newInstance(_ic, c);
            
            return fragment;
        }
    }

    
    
    /**
     * Holds one banner entry. The five private fields are filled by Gson from the config JSON.
     * color1, color2 and color_back are set afterwards from the banner-wide props.
     */
    public class ImageConfig {
      private String ImageUrl;
      private String Justification;
      private String Subtitle;
      private String TargetPath;
      private String Title;
      
      public String color1;
      public String color2;
      public int color_back;
      
	public String getImageUrl() {
		return ImageUrl;
	}
	public void setImageUrl(String imageUrl) {
		ImageUrl = imageUrl;
	}
	public String getJustification() {
		// Returns "" for a missing value and lower-cases the rest. For example, "Right" becomes
		// "right", so the callers' comparisons ignore case and never see null.
		return Justification == null ? "" : Justification.toLowerCase();
	}
	public void setJustification(String justification) {
		Justification = justification;
	}
	public String getSubtitle() {
		return Subtitle;
	}
	public void setSubtitle(String subtitle) {
		Subtitle = subtitle;
	}
	public String getTargetPath() {
		return TargetPath;
	}
	public void setTargetPath(String targetPath) {
		TargetPath = targetPath;
	}
	public String getTitle() {
		return Title;
	}
	public void setTitle(String title) {
		Title = title;
	}
    }
    
    /**
     * Moves the pager by ii pages. Any step is passed to setCurrentItem with smooth scrolling,
     * except one case: a backward step from page 0 jumps straight to the last page, count-1,
     * without animation.
     */
    private void rotateImage(int ii) {
    	
    	int count = viewPager.getAdapter().getCount();
    	
    	int currentItem = viewPager.getCurrentItem();
    	
    	boolean smoothScroll = true;
    	
    	int nextItem = currentItem+ii;
    	
    	// stepping back from the first page wraps to the last one without animation
    	if(ii<0 && currentItem == 0){
    		nextItem = count-1;
    		smoothScroll = false;
    	}
    	
        viewPager.setCurrentItem(nextItem, smoothScroll);

    }
}
