/*
 * Shows stored messages as a list. populateMenuItems loads the messages from MessageManager and
 * returns no menu items; setListAdapter then gives those messages to MessageAdapter and attaches
 * it. Tapping a message marks it read and opens its linked item, if there is one. Swiping removes
 * a message from the adapter, the list and the store. When no rows remain, a placeholder header
 * replaces the adapter and swipe handling; once rows exist again, the header is removed and
 * swiping is reinstalled.
 */
package com.zenvevia.amp.lib.messaging;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.base.AmpAdapter;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.device.DeviceInfo;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.menu.AbstractMenuFragment;
import com.zenvevia.amp.lib.menu.AdapterFormatter;
import com.zenvevia.amp.lib.menu.MenuAdapter;
import com.zenvevia.amp.lib.menu.SwipeDismissListViewTouchListener;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

public class MessageInboxFragment extends AbstractMenuFragment {
	private static final String TAG = "MessageInboxFragment";
	/**
	 * Filled by populateMenuItems, which must run before setListAdapter; the same list object is
	 * handed to the adapter.
	 */
	private List<MessageManager.Message> messages;
	@Inject
	private MessageManager messageManager;
	@Inject
	private MessageAdapter adapter;
	@Inject
	AdapterFormatter formatter;

	/**
	 * Empty-inbox placeholder, inflated once and reused.
	 */
	View header;

	@Override
	public void onDestroy() {
		super.onDestroy();
		setListAdapter(null);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		setListAdapter(null);
	}

	@Override
	public void handleItemClick(long id, int position) {
		// position indexes messages directly; the placeholder header is only added, and
		// unselectable, when there are no rows.
		MessageManager.Message message = messages.get(position);
		messageManager.updateMessageStatus(message,
				"read");
		Item item = ItemManager.getItemForId(message.getItemId());
		if (item != null) {
			Factory.getNavigationManager().handleItemClickAndLoadActivity(
					getActivity(), 0, item);
		}
		// Redraws rows so the message just read gets the read background, then checks the empty
		// state again.
		adapter.notifyDataSetChanged();
		handleEmptyList();
	}

	@Override
	public List<Item> populateMenuItems(int rootId) {
		messages = messageManager.getMessages();
		messageManager.updateNewMessagesUnread();
		Log.d(TAG + "-populateMenuItems():", "messages.size()="+messages.size());
		// No menu items are returned; the list's rows come from messages instead.
		return new ArrayList<Item>();
	}

	@Override
	public void setListAdapter() {
		Log.d(TAG + "-setListAdapter():", "messages.size()="+messages.size());
		// The adapter receives an empty item list for its base class, the messages, and the
		// fragment arguments, which hold the unread background settings.
		adapter.init(getActivity(), getRootItem(), new ArrayList<Item>(),
				messages, this.getArguments());
		// Runs before the adapter is attached: with no messages the header goes in first, and with
		// some messages the swipe listener is installed.
		handleEmptyList();
		getListView().setAdapter(adapter);
		setListAdapter(adapter);
	}

	@Override
	public MenuAdapter getAdapter() {
		return adapter;
	}

	private void setSwipeListener() {
		final ListView listView = getListView();
		// The scroll listener is made by the same touch listener instance, so both are tied to
		// that one object.
		SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(
				listView,
				new SwipeDismissListViewTouchListener.OnDismissCallback() {
					@Override
					public void onDismiss(ListView listView,
							int[] reverseSortedPositions) {
						// Positions are handled in the order given; when they are reverse-sorted,
						// removing one leaves the positions still to come unchanged.
						for (int position : reverseSortedPositions) {
							MessageManager.Message deleteMessage = messages.get(position);
							adapter.remove(position);
							messages.remove(deleteMessage);
							messageManager.deleteMessage(deleteMessage);
						}
						adapter.notifyDataSetChanged();
						handleEmptyList();
					}
				});
		listView.setOnTouchListener(touchListener);
		listView.setOnScrollListener(touchListener.makeScrollListener());
	}

	/**
	 * With no rows, the adapter is detached, the placeholder header is added and swiping is cut
	 * off by clearing the touch listener; otherwise the header is removed and swiping is installed
	 * again.
	 */
	private void handleEmptyList() {
		Log.d(TAG + "-handleEmptyList():", "adapter.getCount()="+adapter.getCount());
		if (adapter.getCount() == 0) {
			if (header == null) {
				LayoutInflater mInflater = LayoutInflater
						.from(LibraryApplication.context);
				header = mInflater.inflate(R.layout.cell_menu, getListView(),
						false);
				Item item = new Item();// create dummy item to set its
										// background, etc
				TextView tv = (TextView) header.findViewById(R.id.name);
				ImageView iv = (ImageView) header.findViewById(R.id.image);
				tv.setText(R.string.empty_message_inbox);
				tv.setTypeface(null, Typeface.NORMAL);

				// The formatter is initialised with the root item before it styles the placeholder
				// like a normal menu cell.
				formatter.init(getRootItem());
				formatter.setBackground(item, header);
				formatter.setupRowHeight(header, item, iv);
				formatter.setTextColor(item, tv);
			}
			getListView().setAdapter(null);
			getListView().addHeaderView(header, null, false);
			getListView().setOnTouchListener(null);
			getListView().invalidate();
		} else {// remove empty list
			getListView().removeHeaderView(header);
			setSwipeListener();
		}

	}

	/**
	 * MenuAdapter whose rows are messages rather than menu items; count, removal and views all
	 * work off the messages list.
	 */
	protected static class MessageAdapter extends MenuAdapter {
		private List<MessageManager.Message> messages;
		private Bundle arguments;

		@Inject
		public MessageAdapter(Activity activity) {
			super(activity);
		}
		
		public void init(Activity activity, Item rootItem, List<Item> menuItems, List<MessageManager.Message> messages, Bundle arguments){
			Log.d("Head-MenuAdapter-init():","messages.si="+messages.size());
			super.init(activity, rootItem, menuItems, MenuAdapter.MenuType.ITEM);//bogus init
			this.messages = messages;
			this.arguments = arguments;
		}

		@Override
		public int getCount() {
			int size=0;
			if (messages != null) {
				Log.d("Head-MenuAdapter-getCount():", "messages.size()="+messages.size());
				size=  messages.size();
			}
			return size;
		}
		
		@Override
		public void remove(int position){
			super.remove(position);
			messages.remove(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.d("Head-MenuAdapter-getView():","position="+position);
			MessageManager.Message message = messages.get(position);
			Log.d("Head-MenuAdapter-getView():","message="+message);
			AmpAdapter.MenuViewHolder menuHolder;
			// Views are inflated and their holder built only when no recycled view is given; the
			// text is set to a normal typeface and up to five lines.
			if (convertView == null) {
				convertView = getInflater().inflate(R.layout.cell_menu, null);

				menuHolder = new AmpAdapter.MenuViewHolder();
				menuHolder.text = (TextView) convertView
						.findViewById(R.id.name);
				menuHolder.text.setTypeface(null, Typeface.NORMAL);
				menuHolder.text.setMaxLines(5);
				menuHolder.icon = (ImageView) convertView
						.findViewById(R.id.image);
				menuHolder.nextarrow = (ImageView) convertView
						.findViewById(R.id.nextarrow);
				convertView.setTag(menuHolder);

			} else {
				menuHolder = (AmpAdapter.MenuViewHolder) convertView.getTag();
			}
			// The root item is restyled for each row: its type becomes "None" and its name the
			// message text, and the formatter and setupRow then read it.
			Item item = getRootItem();
			item.setItemType("None");
			item.setName(message.getMessage());
			getFormatter().setTextColor(item, menuHolder.text);
			setupRow(item, menuHolder, position);
			convertView = getFormatter().setupRowHeight(convertView, item,
					menuHolder.getIcon());
			// Read messages take the formatter's normal background; every other status gets the
			// unread background.
			if (message.getStatus() == MessageManager.Message.Status.READ) {
				convertView = getFormatter().setBackground(item, convertView);
			} else {
				setupUnreadBackground(convertView, item);
			}

			setupIcon(menuHolder.icon);
			return convertView;
		}
		
		/**
		 * Hides the icon and clears its drawable, so recycled rows show no image.
		 */
		protected void setupIcon(ImageView icon){
			icon.setVisibility(View.GONE);
			icon.setImageDrawable(null);
		}

		/**
		 * The mock item's cell type picks the path. For "itembar" cells, an image path from
		 * UnreadCellBackgroundImage, with CellBackgroundImage passed as its default, is loaded at
		 * screen width; for "images/unread.png" the name passed first is "unread.png". With no
		 * image path, the normal background is used. Other cells take a colour from
		 * UnreadCellBackgroundColor, defaulting likewise to CellBackgroundColor, paired with the
		 * formatter's selected colour.
		 */
		private void setupUnreadBackground(View convertView, Item mockItem) {
			int width = DeviceInfo.getScreenWidth();
			if ( getFormatter().getCellType(mockItem).equalsIgnoreCase("itembar")) {
				String bkgImage = SettingsManager
						.getStringSetting(
								arguments,
								"UnreadCellBackgroundImage",
								SettingsManager.getStringSetting(arguments,
										"CellBackgroundImage"));
				if (bkgImage == null) {
					getFormatter().setBackground(mockItem, convertView);
				} else {
					Drawable bkgDrawable = ImageFinder.getDrawable(
							bkgImage.substring(bkgImage.lastIndexOf("/") + 1), bkgImage, width);
					Drawable selectedBkgDrawable = getFormatter()
							.getSelectedBackgroundDrawable(mockItem,
									width);
					getFormatter()
							.setBackgroundDrawable(convertView,
									bkgDrawable, selectedBkgDrawable);
				}
			} else {
				int bkgColorInt = 0;
				int selectedBkgColorInt = 0;
				String cellBkgColor = SettingsManager
						.getStringSetting(
								arguments,
								"UnreadCellBackgroundColor",
								SettingsManager.getStringSetting(arguments,
										"CellBackgroundColor"));
				bkgColorInt = ColorService.getColorInt(cellBkgColor);
				selectedBkgColorInt = getFormatter().getSelectedBkgColor(
						mockItem);
				getFormatter().setBackgroundColor(convertView, bkgColorInt,
						selectedBkgColorInt);

			}
		}
	}
}
