/*
 * Settings screen that reads the "LaunchPrefs" preferences in onCreate, fills its widgets from
 * them, and stages every change in one shared editor that is written only in onPause. The two
 * switches store booleans, and the spinner stores a day count under "NumDaysToCache", with its
 * last two entries mapped to -60 and -30 instead of a parsed number. The restore button deletes
 * the main database after confirmation and finishes with result code 100. settings and editor are
 * assigned before any setup method runs, so the listeners can use the editor without a null check.
 */
package com.zenvevia.amp.lib.sync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPActivity;
import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.google.inject.Inject;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jraf.android.backport.switchwidget.Switch;

public class SyncSettingsActivity extends AMPActivity {
	private static final String TAG = "SyncSettingsActivity";

	/**
	 * One editor shared by every listener; edits pile up here and reach storage only when onPause
	 * commits them.
	 */
	private SharedPreferences.Editor editor;
	private SharedPreferences settings;
	@Inject private LoadingService loadingService;

	private Switch locationSwitch;
	private boolean sendLocationInitialSetting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_sync_setting);

		ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
		scrollView.setBackgroundColor(Color.WHITE);

		// Mode 0 is Context.MODE_PRIVATE.
		settings = getSharedPreferences("LaunchPrefs", 0);
		editor = settings.edit();

		// These run after settings and editor are set, because each reads settings and its
		// listeners write to editor.
		setLastSync();
		setupSyncSwitch();
		setupLocationSwitch();
		setupEventSpinner();
		setupRestoreContentButton();
	}

	/**
	 * Shows the last sync date on the screen.
	 */
	private void setLastSync() {
		long time = settings.getLong("LastSync", 0);
		// 0 is the default when no sync time was ever stored; the label then keeps the text from
		// the layout.
		if (time != 0) {
			TextView lastSync = (TextView) findViewById(R.id.last_sync);
			// The stored value is taken as milliseconds since the epoch; the pattern leaves month,
			// day and hour unpadded and adds an AM/PM marker.
			SimpleDateFormat formatter = new SimpleDateFormat ("M/d/yyyy h:mm aa");
			lastSync.setText(getString(R.string.last_sync) + formatter.format(new Date(time)));
		}
	}

	private void setupSyncSwitch() {
		Switch syncSwitch = (Switch) findViewById(R.id.sync_launch_switch);
		// Defaults to true, so launch sync is on until the user turns it off.
		boolean sync = settings.getBoolean("SyncLaunch", true);
		syncSwitch.setChecked(sync);

		// Only stages the value; nothing is saved until onPause.
		syncSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					editor.putBoolean("SyncLaunch", true);
					Log.d(TAG, "sync launch");
				} else {
					editor.putBoolean("SyncLaunch",false);
					Log.d(TAG, "don't sync launch");
				}
			}
		});
	}

	private void setupLocationSwitch() {
		locationSwitch = (Switch) findViewById(R.id.share_location_switch);
		// Defaults to true when the key is absent.
		sendLocationInitialSetting = settings.getBoolean("SendLocationData", true);
		locationSwitch.setChecked(sendLocationInitialSetting);

		locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					editor.putBoolean("SendLocationData", true);
				} else {
					editor.putBoolean("SendLocationData",false);
				}
			}
		});
	}

	private void setupEventSpinner() {
		Spinner spinner = ((Spinner) findViewById(R.id.event_sync_spinner));
		ArrayAdapter<String> adapter = new SpinnerAdapter(this, R.array.event_sync_options,R.layout.cell_version);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		setSpinnerDefault(spinner, adapter);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The last two entries are not numbers: the last stores -60 and the one before it
				// stores -30. With five entries, position 4 stores -60, position 3 stores -30, and
				// positions 0 to 2 parse their text as the day count.
				if (position == parent.getCount() - 1) {
					editor.putInt("NumDaysToCache", -60);
				} else if (position == parent.getCount() - 2) {
					editor.putInt("NumDaysToCache", -30);
				} else {
					// Throws NumberFormatException if any entry other than the last two is not a
					// decimal integer.
					Integer intVal = Integer.parseInt((String) parent.getItemAtPosition(position));
					editor.putInt("NumDaysToCache", intVal);
				}
				Log.d(TAG, "selected position:" + position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}

	/**
	 * Backed by a string-array resource; it renders numeric entries as plural day labels and shows
	 * the last two entries as raw text.
	 */
	private class SpinnerAdapter extends ArrayAdapter<String> {
		public SpinnerAdapter(Context context, int stringArray, int textViewResourceId){
			super(context, textViewResourceId, getResources().getStringArray(stringArray));
		}

		@Override
		public String getItem(int position){
			return super.getItem(position);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// The drop-down reuses the normal row and only tints it light grey (each channel
			// 0xef).
			View view = getView( position,  convertView,  parent);
			view.setBackgroundColor(Color.rgb(0xef, 0xef, 0xef));
			return view;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextHolder holder;
			// View-holder pattern: the TextView is kept in the tag so recycled rows skip
			// findViewById.
			if(convertView == null){
				LayoutInflater inflater = LayoutInflater.from(LibraryApplication.context);
				convertView = inflater.inflate(R.layout.days_spinner, null);


				holder = new TextHolder();
				holder.text = (TextView)convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			} else {
				holder = (TextHolder) convertView.getTag();
			}

			// For other entries the number is passed both as the quantity that picks the plural
			// form and as the format argument, so "7" selects the form for 7 and fills it with 7.
			if (position == getCount() - 1 || position == getCount() - 2) {
				holder.text.setText(getItem(position));
			} else {
				Integer integerValue = Integer.parseInt(getItem(position));
				holder.text.setText(getResources().getQuantityString(R.plurals.days_plural, integerValue, integerValue));
			}
			
			return convertView;
		}

		private class TextHolder {
			TextView text;
		}
	}

	/**
	 * Mirrors the selection listener: -30 selects count-2, -60 selects count-1, and any other
	 * value is looked up by its text among the entries.
	 */
	private void setSpinnerDefault(Spinner spinner, ArrayAdapter<String> adapter) {
		// The starting value comes from loadingService, not from the "NumDaysToCache" key this
		// screen writes.
		int futureDays = loadingService.getFutureDays();
		if (futureDays == -30) {
			spinner.setSelection(adapter.getCount() - 2);
		} else if (futureDays == -60) {
			spinner.setSelection(adapter.getCount() - 1);
		} else {
			// getPosition returns -1 when the number's text is not one of the entries.
			spinner.setSelection(adapter.getPosition(Integer.toString(futureDays)));
		}
	}

	private void setupRestoreContentButton() {
		Button button = (Button) findViewById(R.id.restore_content_button);

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showResetAlert();
			}
		});
	}

	private void showResetAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.restore_content_title);
		builder.setMessage(R.string.restore_content_message);
		builder.setPositiveButton(R.string.continue_dialog, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The database is deleted as soon as the user confirms, before the screen closes.
				DatabaseService database = DatabaseManager.getMainDatabase();
				database.deleteDatabase();
				Log.d(TAG, "deleting database and starting loading activity, stting result");
				
				// The result must be set before finish for the caller to receive code 100.
				setResult(100);
				finish();
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builder.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// commit writes all staged switch and spinner changes synchronously; pausing is the only
		// point at which this screen saves them.
		editor.commit();
	}
}
