/*
 * Renders a list of Items as menu cells whose behaviour depends on MenuType. Plain items and
 * favorites get formatter-driven images. Bookmarks show their URL and a delete button that calls
 * back the BookmarkDelegate. Favorites also show a toggle. One of the init overloads must run
 * before the list is drawn. getView inflates a cell and caches its views in a holder, then
 * setupRow fills in text, colour, an optional saved text size and the images.
 */
package com.zenvevia.amp.lib.menu;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpAdapter;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.web.Bookmark;
import com.google.inject.Inject;

import java.util.List;

public class MenuAdapter extends AmpAdapter
{
	public static final String TAG = "Head-MenuAdapter";

	public static enum MenuType
	{
		ITEM, SURVEY, BOOKMARK, FAVORITE
	}

	protected List<Item> items;
	private int layoutId;
	private MenuType menuType;

	@Inject
	public MenuAdapter(Activity activity)
	{
		super(activity);
	}

	/**
	 * Only this overload sets the delegate. The others leave whatever delegate was set before.
	 */
	public void init(Activity activity, Item rootItem, List<Item> items, MenuType menuType, BookmarkDelegate delegate)
	{
		init(activity, rootItem, items, menuType, R.layout.cell_menu);
		this.bookmarkDelegate = delegate;
	}

	public void init(Activity activity, Item rootItem, List<Item> items, MenuType menuType)
	{
		init(activity, rootItem, items, menuType, R.layout.cell_menu);
	}

	/**
	 * Every overload ends here. The others pass cell_menu as the cell layout.
	 */
	public void init(Activity activity, Item rootItem, List<Item> items, MenuType menuType, int cellLayout)
	{
		super.init(rootItem);
		setLayoutId(cellLayout);
		this.items = items;
		setMenuType(menuType);
	}

	public void update(List<Item> items)
	{
		this.items = items;
		notifyDataSetChanged();
	}

	public int getCount()
	{
		return items != null ? items.size() : 0;
	}

	public Object getItem(int position)
	{
		// Returns the position rather than the Item, so callers look the item up in their own
		// list.
		return position;
	}

	public long getItemId(int position)
	{
		return position;
	}

	public void remove(int position)
	{
		// The guard only checks that the list is non-empty, so the position must still be valid.
		// Observers are not notified here.
		if (items.size() > 0)
		{
			items.remove(position);
		}

	}

	public View getView(final int position, View convertView, ViewGroup parent)
	{
		Item row = items.get(position);

		MenuViewHolder menuHolder;

		if (convertView == null)
		{
			// The link and favorite holder fields are filled only for their own menu type at
			// inflation. A recycled view is therefore valid only if the type has not changed since
			// then.
			convertView = getInflater().inflate(getLayoutId(), null);

			menuHolder = new MenuViewHolder();

			menuHolder.text = (TextView) convertView.findViewById(R.id.name);
			menuHolder.icon = (ImageView) convertView.findViewById(R.id.image);
			menuHolder.nextarrow = (ImageView) convertView.findViewById(R.id.nextarrow);

			if (getMenuType() == MenuType.BOOKMARK)
			{
				menuHolder.link = (TextView) convertView.findViewById(R.id.link);
				LinearLayout menubar = (LinearLayout) convertView.findViewById(R.id.menubar);
				// Fixes the menu bar at 220 pixels wide with weight 1 for bookmark cells.
				menubar.setLayoutParams(new LinearLayout.LayoutParams(220, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			} else if (getMenuType() == MenuType.FAVORITE)
			{
				menuHolder.favorite = (ToggleButton) convertView.findViewById(R.id.favorite);
			}

			convertView.setTag(menuHolder);
		} else
		{
			menuHolder = (MenuViewHolder) convertView.getTag();
		}

		// The formatter may return a different view, and that returned view is the one handed to
		// the list.
		convertView = getFormatter().setupRowStyling(convertView, row, menuHolder);

		setupRow(row, menuHolder, position);

		return convertView;
	}

	protected void setupRow(Item row, MenuViewHolder menuHolder, final int position)
	{
		menuHolder.text.setText(row.getName());
		menuHolder.text.setTextColor(getFormatter().getTextColor(row));

		// if the size is specified
		if (LibraryApplication.getAppDomainSettingInt("MenuSizeLarge", -1) != -1)
			handleTextSize(menuHolder.text);

		// in-app product handling
		getFormatter().setupInAppProductRow(row, menuHolder.text);
		
		if (getMenuType() == MenuType.ITEM || getMenuType() == MenuType.FAVORITE)
		{
			getFormatter().setupRowImages(row, menuHolder.icon, menuHolder.nextarrow, position);
		} else if (getMenuType() == MenuType.BOOKMARK)
		{
			menuHolder.icon.setImageDrawable(null);
			menuHolder.nextarrow.setImageResource(R.drawable.delete_btn);
			menuHolder.icon.setVisibility(View.GONE);
			menuHolder.link.setVisibility(View.VISIBLE);
			menuHolder.link.setText(((Bookmark) row).getUrl());

			// The listener is replaced on every bind, because a recycled view would otherwise
			// report the position it was first bound to.
			menuHolder.nextarrow.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (bookmarkDelegate != null)
						bookmarkDelegate.toggleBookmark(position);
				}
			});
		}

		if (getMenuType() == MenuType.FAVORITE)
		{
			// Blank labels keep the toggle from showing any on/off text.
			menuHolder.favorite.setText("   ");
			menuHolder.favorite.setTextOn("   ");
			menuHolder.favorite.setTextOff("   ");
			menuHolder.favorite.setVisibility(View.VISIBLE);
		}

	}

	// set the text size for the saved text option when the app domain
	// defines a size for it
	private void handleTextSize(TextView textView)
	{

		// Mode 0 is private access to the app's own preferences file.
		SharedPreferences preferences = getContext().getSharedPreferences("ttt_prefs", 0);

		// look for a saved value, defaulting to "medium"
		String selectedText = preferences.getString("savedTextOption", "medium");
		int textSize = -1;

		if (selectedText.equals("small"))
			textSize = LibraryApplication.getAppDomainSettingInt("MenuSizeSmall", -1);
		else if (selectedText.equals("medium"))
			textSize = LibraryApplication.getAppDomainSettingInt("MenuSizeMedium", -1);
		else if (selectedText.equals("large"))
			textSize = LibraryApplication.getAppDomainSettingInt("MenuSizeLarge", -1);

		// -1 marks either an unrecognised saved option or a missing setting. In both cases the
		// size is left as it is. Otherwise the value is applied in scaled pixels.
		if (textSize != -1)
			textView.setTextSize(textSize);
	}

	public int getLayoutId()
	{
		return layoutId;
	}

	public void setLayoutId(int layoutId)
	{
		this.layoutId = layoutId;
	}

	public MenuType getMenuType()
	{
		return menuType;
	}

	public void setMenuType(MenuType menuType)
	{
		this.menuType = menuType;
	}

	private BookmarkDelegate bookmarkDelegate;

	public interface BookmarkDelegate
	{
		public void toggleBookmark(int position);
	}
}
