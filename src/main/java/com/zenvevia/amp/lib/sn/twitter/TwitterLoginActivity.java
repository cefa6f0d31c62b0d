/*
 * Reads the callback base from the starting intent's Callback extra and returns it only when the
 * authorize button is pressed; leaving with back returns no data.
 */
package com.zenvevia.amp.lib.sn.twitter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenvevia.amp.lib.R;

/**
 * Stand-in for Twitter's sign-in page: the user gives a screen name and authorizes the app, and
 * the callback URL with that screen name goes back in the "Url" extra.
 */
public class TwitterLoginActivity extends Activity
{
	public static final String CALLBACK_EXTRA = "Callback";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_login);
		final EditText screenName = (EditText) findViewById(R.id.twitter_screen_name);
		Button authorize = (Button) findViewById(R.id.twitter_authorize_button);
		authorize.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				String name = screenName.getText().toString().trim();
				// A blank name leaves the screen open and sets no result.
				if (name.length() > 0)
				{
					// Uri.encode escapes the name, so "a b" becomes "a%20b", and getQueryParameter
					// in TwitterHelper decodes it back.
					String url = getIntent().getStringExtra(CALLBACK_EXTRA) + "?screen_name=" + Uri.encode(name);
					setResult(RESULT_OK, new Intent().putExtra("Url", url));
					finish();
				}
			}
		});
	}
}
