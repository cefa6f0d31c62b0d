/*
 * Adapter for the image grid menu. Each item is drawn either as a header cell, a WebView of header
 * HTML that swallows touches, or as a menu cell with a loaded icon and name. Items arrive through
 * init or the two-argument constructor, and both go through setupAdapter. getItem and getItemId
 * both return the position, which callers use to index the same list. Names of items whose
 * AndroidProductId is not yet purchased are shown in grey.
 */
package com.zenvevia.amp.lib.menu;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPListActivity;
import com.zenvevia.amp.lib.base.AmpAdapter;
import com.zenvevia.amp.lib.billing.BillingManager;
import com.zenvevia.amp.lib.image.AnimateFirstDisplayListener;
import com.zenvevia.amp.lib.image.ImageParams;
import com.zenvevia.amp.lib.item.Item;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;

public class ImageMenuAdapter extends AmpAdapter { 

    public static final String TAG = "ImageMenuAdapter";

    private LayoutInflater mInflater;
    private Activity ctx;
    private ImageParams params;

    // flag for if selected id is color or not
    private boolean isTypeColor = false;

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	@Inject protected Provider<ImageLoader> providerForImageLoader;
	private DisplayImageOptions options;
  
	/**
	 * Held by reference, so changes the caller makes to the list, such as removing a header, show
	 * after the next notifyDataSetChanged.
	 */
	private List<Item> menuItems;

	@Inject private BillingManager billingManager;

	/**
	 * Leaves the list unset; init must run before the adapter is attached, since getCount reads
	 * menuItems.
	 */
	@Inject
	public ImageMenuAdapter(Activity context) {
		super(context);
	}
	
	public ImageMenuAdapter(Activity context, List<Item> items) {
		super(context);
		setupAdapter(context, items);
    }
    
	public void init(Activity context, Item parent, List<Item> items, int level) {
		super.init(parent);
		setupAdapter(context, items);
    }
	
	private void setupAdapter(Activity context, List<Item> items) {
        menuItems = items;
        mInflater = LayoutInflater.from(context);
        ctx = context;
        
        // The colour flag becomes true for a MenuActivity with a nonzero root id and false for any
        // other activity. A MenuActivity with root id 0 leaves the flag as it was.
        if(ctx instanceof MenuActivity) {
	       	MenuActivity a = (MenuActivity)ctx;
	       	if(a.getRootId() != 0) {
	       		setTypeColor(true);
	       	}
        }
        else {
        	setTypeColor(false);
        }
	}

	@Override
    public int getCount() {
        return menuItems.size();
    }

    @Override
    public int getViewTypeCount() {
        // Two view types, matching getItemViewType's 0 for header and 1 for menu, so recycled
        // convertViews only return to cells of the same kind and the holder casts in getView hold.
        return 2;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed, not the Item.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        Item row = menuItems.get(position);
        
        if(row.getItemType().equalsIgnoreCase("Header")) {
        	return 0;
        }
        else {
        	return 1;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    private String getHeaderHtml(Item row) {

         String content = row.getContent();
         return AMPListActivity.getHeaderHtml(row.getId(), content, ctx);     
    }
        
    static class HeaderViewHolder {
        WebView webview;
    }

    static class MenuViewHolder {
        ImageView icon;
        TextView text;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	Item row = menuItems.get(position);
        if(row.getItemType().equalsIgnoreCase("Header")) {
            HeaderViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.cell_header, null);

                holder = new HeaderViewHolder();
                holder.webview = (WebView)convertView.findViewById(R.id.webview);

                convertView.setTag(holder);
              	
            } else {
                holder = (HeaderViewHolder)convertView.getTag();
            }

            holder.webview.setVerticalScrollBarEnabled(false);
            holder.webview.setHorizontalScrollBarEnabled(false);
            holder.webview.setBackgroundColor(0); // transparent
            
            // Consuming every touch keeps the header WebView from scrolling or reacting to taps; a
            // new listener is set on each bind.
            holder.webview.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                	Log.d(TAG, "Touched header. don't move!");
                	return true;
                }
              });
            
    		String html = getHeaderHtml(row);
    		holder.webview.loadData(html, "text/html", "utf-8");
    		
        } else {
            MenuViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.cell_image_menu, null);

                holder = new MenuViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.image);
                holder.text = (TextView) convertView.findViewById(R.id.name);

                convertView.setTag(holder);
            } else {
                holder = (MenuViewHolder)convertView.getTag();
            }

		    // NoItems placeholders get no icon, and their text is not set here.
		    if(row.getItemType().equalsIgnoreCase("NoItems")) {

		    	holder.icon.setImageDrawable(null);
		    }
            else {

                // The icon's width at bind time selects the decode options through getOptions.
                providerForImageLoader.get().displayImage(
                        row.getImageUrl(), holder.icon,
                        getOptions(holder.icon.getWidth()),
                        animateFirstListener);
		    
                holder.text.setText(row.getName());
            
                String productId = row.getItemExtraProperty("AndroidProductId");
                // Items tied to a product the user has not bought get grey text at alpha 200 of
                // 255; all others use the formatter's colour for the item.
                if(productId != null && !billingManager.isPurchased(productId)) {
                	holder.text.setTextColor(Color.argb(200, 0x88, 0x88, 0x88));
                }
                else {
                	holder.text.setTextColor(getFormatter().getTextColor(row));
                }
            
                // The item name is set as the content description on the cell, text and icon for
                // accessibility services.
                convertView.setContentDescription(row.getName());
                holder.text.setContentDescription(row.getName());
                holder.icon.setContentDescription(row.getName());
            }
            convertView.setBackgroundColor(0); // unselected background is transparent
        }
            
        return convertView;
    }
    
    public DisplayImageOptions getOptions(int width) {
    	// params is created once, from the first width requested. A later width that differs from
    	// it gets fresh options from a temporary ImageParams; an equal width returns the options
    	// field.
    	if(params == null) {
    		params = new ImageParams(width, -1, false);
    	}
    	
    	DisplayImageOptions options;
        if(width != params.getWidth()) {
    	   ImageParams params = new ImageParams(width, -1, false);
    	   options = params.createNewOptions();
        }
        else {
        	options = this.options;
        }
    	return options;
    }

    /**
     * Saves the boolean for if the id is a color or not
     * @param isColor
     */
    public void setTypeColor(boolean isColor){
        isTypeColor = isColor;
    }

    /**
     * Returns the boolean for if the id is a color or not
     * @return boolean isTypeColor
     */
    public boolean isTypeColor(){
        return isTypeColor;
    }
}
