/*
 * Looks for a bookmark whose URL matches the passed one, ignoring case, and fills the name and URL
 * fields from it or from the URL. Saving first deletes any match and then stores the edited pair,
 * so an edit replaces the entry instead of adding a copy. The delete button appears only when a
 * match exists.
 */
package com.zenvevia.amp.lib.web;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;

/**
 * Adds a bookmark for the URL in the "Content" extra, or edits (renames, deletes) the one that
 * exists for it.
 */
public class BookmarkActivity extends SherlockActivity {

	private static final String TAG = "BookmarkActivity";
	private EditText nameText;
	private EditText urlText;
	private Bookmark existing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmark);
		String url = getIntent().getStringExtra("Content");
		// Scans every bookmark; when several match, the last one found wins.
		for (Item item : ItemManager.getBookmarks()) {
			Bookmark bm = (Bookmark) item;
			// A null URL matches nothing, so the screen opens in add mode with empty fields.
			if (url != null && url.equalsIgnoreCase(bm.getUrl())) {
				existing = bm;
			}
		}
		setTitle(existing != null ? "Edit Bookmark" : "Add Bookmark");
		nameText = (EditText) findViewById(R.id.bookmark_name);
		urlText = (EditText) findViewById(R.id.bookmark_url);
		// In add mode the name starts out as the URL itself.
		nameText.setText(existing != null ? existing.getName() : url);
		urlText.setText(url);

		((Button) findViewById(R.id.bookmark_save)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (existing != null) {
					// Deletes by the old URL, so changing the URL in the form does not leave the
					// old entry behind.
					ItemManager.deleteBookmark(existing.getUrl());
				}
				ItemManager.saveBookmark(nameText.getText().toString(), urlText.getText().toString());
				finish();
			}
		});
		Button delete = (Button) findViewById(R.id.bookmark_delete);
		delete.setVisibility(existing != null ? View.VISIBLE : View.GONE);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reached only when existing is set, because the button is hidden otherwise.
				ItemManager.deleteBookmark(existing.getUrl());
				finish();
			}
		});
	}
}
