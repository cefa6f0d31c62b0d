/*
 * Fills an InteractionBar with three InteractionBarButtons, added in this order: a left button
 * that is favorite or schedule, then share, then map. Their clicks are forwarded to an
 * InteractionBarHost. init stores the host and the schedule flag before calling the parent init
 * with the web view. The left button's selected state is read from the host when the buttons are
 * set up, and after that it is flipped locally after each host toggle.
 */
package com.zenvevia.amp.lib.uielements;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class PageInteractionBar extends InteractionBar 
{
	public PageInteractionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	private InteractionBarHost host;
	private InteractionBarButton leftButton, mapButton, shareButton;
	private boolean mUseScheduleOption;
	private Context context;
	
	/**
	 * setupButtons reads host without a null check, so host must be stored before the buttons are
	 * set up.
	 */
	public void init(InteractionBarHost host, ObservableWebView leftWebView, boolean useScheduleOption) {
		this.host = host;
		mUseScheduleOption = useScheduleOption;
		super.init(leftWebView);
	}

	@Override
	protected void setupButtons() 
	{
		super.setupButtons();
		
		leftButton = new InteractionBarButton(context, null);
		leftButton.setButtonType(InteractionBarButton.BTN_TYPE_FAVORITE);
		addButton(leftButton);
		
		// The type is switched after adding. setSelected and the listener come after it, so the
		// icon matches the host's state. No type here is image-only, so the click goes to the
		// visible text button.
		if (mUseScheduleOption)
			leftButton.setButtonType(InteractionBarButton.BTN_TYPE_SCHEDULE);
		
		
		leftButton.setSelected(host.isLeftButtonSelected());
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleLeftButton();
			}
		});
		
		shareButton = new InteractionBarButton(context, null);
		shareButton.setButtonType(InteractionBarButton.BTN_TYPE_SHARE);
		addButton(shareButton);
		
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				handleShareAction();
			}
		});
		
		mapButton = new InteractionBarButton(context, null);
		mapButton.setButtonType(InteractionBarButton.BTN_TYPE_MAP);
		addButton(mapButton);
		
		mapButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				handleMapAction();
			}
		});
	}
	
	/**
	 * Needs setupButtons to have run, since leftButton is dereferenced; the current selected state
	 * carries over the type switch.
	 */
	public void setUseScheduleOption(boolean ScheduleOption)
	{
		mUseScheduleOption = ScheduleOption;
		
		if(mUseScheduleOption)
			leftButton.setButtonType(InteractionBarButton.BTN_TYPE_SCHEDULE);
		else
			leftButton.setButtonType(InteractionBarButton.BTN_TYPE_FAVORITE);
	}
		
	public void hideMapButton()
	{
		mapButton.setVisibility(View.GONE);
	}
	
	/**
	 * Disabling only greys the inner text button; the share icon is not swapped.
	 */
	public void disableShareButton()
	{
		shareButton.setEnabled(false);
	}
	
	public void enableShareButton()
	{
		shareButton.setEnabled(true);
	}
	
	public void disableLeftButton()
	{
		leftButton.setEnabled(false);
	}
	
	public void enableLeftButton()
	{
		leftButton.setEnabled(true);
	}
	
	
	private void handleMapAction() 
	{
		if (host != null){
			host.doShowMap();
		}
	}
	
	private void handleShareAction() 
	{
		if (host == null) {
			Log.d("PageInteractionBar", "host is null");
		}
		else {
			host.doShare();
		}
	}
	
	private void toggleLeftButton() 
	{
		// With no host, neither the host nor the button state changes.
		if (host != null) 
		{
			host.toggleLeftButton();
			
			// The host is told first, then the button flips its own flag and refreshes its icon
			// and label.
			boolean lbs = leftButton.isSelected();
			lbs = !lbs;
			leftButton.setSelected(lbs);
		}
	}
}
