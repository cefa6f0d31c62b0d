/*
 * Shows a tally screen for five kinds of animal, where each touch on an animal's image or on its
 * surrounding layout adds one to that animal's count and to the total. Counts are loaded from
 * CritterCountDBManager when the view is built, are written back in full on every counted touch,
 * and are cleared from the options menu through a confirmation dialog. While the screen is
 * resumed, a CountDownTimer swaps each image between two frames. A touch down cancels that timer
 * so the selected image stays, and the matching touch up restarts it. The counts, views and timer
 * are fields shared by the lifecycle callbacks, the touch handler and the dialog.
 */
package com.zenvevia.amp.lib.crittercount;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class CritterCountFragment extends AmpFragment implements View.OnTouchListener{
	private static String TAG = "CritterCountFragment";
	
	/**
	 * Whole touch areas for each animal; a touch here counts the same as a touch on the animal's
	 * image.
	 */
	private RelativeLayout butterfly_rl;
	private RelativeLayout bird_rl;
	private RelativeLayout rabbit_rl;
	private RelativeLayout frog_rl;
	private RelativeLayout fox_rl;
	
	/**
	 * These images take touches and also show either the current animation frame or the selected
	 * picture.
	 */
	private ImageView butterfly_iv;
	private ImageView bird_iv;
	private ImageView rabbit_iv;
	private ImageView frog_iv;
	private ImageView fox_iv;
	
	private TextView butterfly_tv;
	private TextView bird_tv;
	private TextView rabbit_tv;
	private TextView frog_tv;
	private TextView fox_tv;
	private TextView total_tv;
	
	/**
	 * In-memory counts mirrored into the table on each counted touch; totalCount is always set to
	 * the sum of the five.
	 */
	private int butterflyCount=0;
	private int birdCount=0;
	private int rabbitCount=0;
	private int frogCount=0;
	private int foxCount=0;
	private int totalCount=0;
	
	/**
	 * Null until the first onResume; it is cancelled on pause and on each touch down.
	 */
	private CountDownTimer countDownTimer;
	/**
	 * Tells which frame the next tick shows: with false the tick shows frame 1 and sets it true,
	 * so the following tick shows frame 2.
	 */
	private boolean imageChange=false;
	
	
	@Override 
	public void onActivityCreated (Bundle savedInstanceState){
		
		super.onActivityCreated(savedInstanceState);

    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// The "Id" argument goes into the base class's rootId, with -1 when absent; getArguments()
		// must not be null here, so the fragment needs arguments before it is shown.
		rootId = getArguments().getInt("Id", -1);
		// The base class inflates critter_view, and every findViewById below relies on the ids in
		// that layout.
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.critter_view);
		
		//find relative layouts for onTouchListeners
		butterfly_rl = (RelativeLayout) view.findViewById(R.id.critter_butterfly_dot_layout);
		bird_rl = (RelativeLayout) view.findViewById(R.id.critter_bird_dot_layout);
		rabbit_rl = (RelativeLayout) view.findViewById(R.id.critter_rabbit_dot_layout);
		frog_rl = (RelativeLayout) view.findViewById(R.id.critter_frog_dot_layout);
		fox_rl = (RelativeLayout) view.findViewById(R.id.critter_fox_dot_layout);
		
		//find imageView for onTouchListeners, and background changes
		butterfly_iv = (ImageView) view.findViewById(R.id.critter_butterfly_iv);
		bird_iv = (ImageView) view.findViewById(R.id.critter_bird_iv);
		rabbit_iv = (ImageView) view.findViewById(R.id.critter_rabbit_iv);
		frog_iv = (ImageView) view.findViewById(R.id.critter_frog_iv);
		fox_iv = (ImageView) view.findViewById(R.id.critter_fox_iv);

		//find text fields for number and total counts
		butterfly_tv = (TextView) view.findViewById(R.id.critter_butterfly_count_tv);
		bird_tv = (TextView) view.findViewById(R.id.critter_bird_count_tv);
		rabbit_tv = (TextView) view.findViewById(R.id.critter_rabbit_count_tv);
		frog_tv = (TextView) view.findViewById(R.id.critter_frog_count_tv);
		fox_tv = (TextView) view.findViewById(R.id.critter_fox_count_tv);
		total_tv = (TextView) view.findViewById(R.id.critter_total_count_tv);
		
		//set the onTouchListener to the RelativeLayout, so the whole area responds the the action.
		//also set the onTouchListener to the Image view.
		butterfly_rl.setOnTouchListener(this);
		bird_rl.setOnTouchListener(this);
		rabbit_rl.setOnTouchListener(this);
		frog_rl.setOnTouchListener(this);
		fox_rl.setOnTouchListener(this);
		
		butterfly_iv.setOnTouchListener(this);
		bird_iv.setOnTouchListener(this);
		rabbit_iv.setOnTouchListener(this);
		frog_iv.setOnTouchListener(this);
		fox_iv.setOnTouchListener(this);

		//read values from the local database
		getValuesfromDB();
		//set count values in the textviews
		setTextViews();
		// Counts are loaded and written into the views before the view is returned, so the screen
		// first appears with the stored values.
		return view;
	}
	
	/**
	 * Copies the stored counts into the fields and derives the total from them rather than reading
	 * a stored total; a null result resets every count to zero. Example: stored 2, 1, 0, 3, 0
	 * gives totalCount 6.
	 */
	private void getValuesfromDB(){
		//check local db. values.
		CritterCountDBManager.CritterCount dbCritterCount = CritterCountDBManager.getValuesFromCritterCountTable();
		if(dbCritterCount!=null){
			butterflyCount = dbCritterCount.getButterflyCount();
			birdCount = dbCritterCount.getBirdCount();
			rabbitCount = dbCritterCount.getRabbitCount();
			frogCount = dbCritterCount.getFrogCount();
			foxCount = dbCritterCount.getFoxCount();

			totalCount = butterflyCount+birdCount+rabbitCount+frogCount+foxCount;
		}else{
			butterflyCount = 0;
			birdCount=0;
			rabbitCount=0;
			frogCount=0;
			foxCount=0;
			totalCount=0;
		}
	}

	//change background image continuously
	private void setTimedChangeImage(){
	// Every 3 seconds within a 60 second run the images swap between frame 1 and frame 2; onFinish
	// restarts it, so the swap repeats until cancelled. A timer already running is cancelled first,
	// so only the one held in countDownTimer runs.
	if (countDownTimer != null) {
		countDownTimer.cancel();
	}
	// A 60000 ms run with 3000 ms ticks gives about twenty ticks per run, so each image changes
	// frame about every three seconds.
	countDownTimer = new CountDownTimer(60000, 3000) {
    	 public void onTick(long millisUntilFinished) {
    		 Log.e(TAG,"on Tick");
    		 if(imageChange){
    			 imageChange=false;
    			 butterfly_iv.setBackground(getResources().getDrawable(R.drawable.critters_butterfly2));
    			 bird_iv.setBackground(getResources().getDrawable(R.drawable.critters_bird2));
    			 rabbit_iv.setBackground(getResources().getDrawable(R.drawable.critters_bunny2));
    			 frog_iv.setBackground(getResources().getDrawable(R.drawable.critters_toad2));
    			 fox_iv.setBackground(getResources().getDrawable(R.drawable.critters_fox2));
    		 }else{
    			 imageChange=true;
    			 butterfly_iv.setBackground(getResources().getDrawable(R.drawable.critters_butterfly1));
    			 bird_iv.setBackground(getResources().getDrawable(R.drawable.critters_bird1));
    			 rabbit_iv.setBackground(getResources().getDrawable(R.drawable.critters_bunny1));
    			 frog_iv.setBackground(getResources().getDrawable(R.drawable.critters_toad1));
    			 fox_iv.setBackground(getResources().getDrawable(R.drawable.critters_fox1));
    		 }
    	 }
         public void onFinish() {
        	 Log.e(TAG,"onFinish");
        	 this.start();
         }
      }.start();
	}
	
	/**
	 * Writes each count as decimal text. Call it after every change to the fields, because nothing
	 * else copies them into the views.
	 */
	private void setTextViews(){
		//update the new values in the text views
		butterfly_tv.setText(""+butterflyCount);
		bird_tv.setText(""+birdCount);
		rabbit_tv.setText(""+rabbitCount);
		frog_tv.setText(""+frogCount);
		fox_tv.setText(""+foxCount);
		total_tv.setText(""+totalCount);		
	}
	
	@Override
	public void onResume() {		
	    super.onResume();
	    // A new timer replaces the one held in countDownTimer on every resume; onPause cancels it.
	    setTimedChangeImage();
	}
	
	@Override
	public void onPause() {		
	    super.onPause();
	    // Stops the frame swapping while the screen is not resumed; onResume starts a fresh timer.
	    countDownTimer.cancel();
	}

	/**
	 * Asks before clearing. Yes deletes the table, reloads the fields from it and refreshes the
	 * views, while Cancel only dismisses the dialog.
	 */
	private void showHintAlert(Activity ctx, String title, String message){
		/*display alert dialog*/
		AlertDialog.Builder startOverAlertDialog = new AlertDialog.Builder(ctx);
    	startOverAlertDialog.setTitle(title);
    	startOverAlertDialog.setMessage(message);
    	// Back and outside touches cannot close the dialog, so the user has to choose one of the
    	// two buttons.
    	startOverAlertDialog.setCancelable(false);
    	startOverAlertDialog.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener()
    	{
    	    public void onClick(DialogInterface dialog, int whichButton)
    	    {
    	        // start over - delete all entries from table
				CritterCountDBManager.deleteCritterCountTable();
				//get 0 values from db
				getValuesfromDB();
				//update textviews
				setTextViews();
    	    }
    	});
    	
    	//cancel the start over
    	startOverAlertDialog.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {   	  
    	        public void onClick(DialogInterface dialog, int whichButton) {
    	            dialog.dismiss();
    	        }
    	    });
    	startOverAlertDialog.show();
	}
	
	@Override
  	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  	{
      	// The start-over item's title is set in code after inflation, replacing the title given in
      	// the menu resource.
      	inflater.inflate(R.menu.menu_critter, menu);
      	menu.findItem(R.id.critter_startover).setTitle("StartOver");
      	super.onCreateOptionsMenu(menu,inflater);
  	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The method returns true for every item, so any other item is also reported as handled
		// without any action.
		if(item.getItemId()==R.id.critter_startover){

			/*alert params*/
			String title ="Start Over?";
			String message ="Are you sure you want to clear your count and start over?";
			
			showHintAlert(getActivity(), title, message);	
		}
		return true;
	}
	
	/**
	 * The image and its layout share this listener, and returning true consumes each event, so the
	 * matching up or cancel event also comes back here. A down event adds one to the touched
	 * animal, saves all counts and the total, and shows the selected image. An up or cancel event
	 * clears the pressed state and restarts the frame timer.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event){

		//distinguish event
		int action = event.getActionMasked();
		switch (action) {

			//count number
			case (MotionEvent.ACTION_DOWN):
		    case (MotionEvent.ACTION_POINTER_DOWN):
		    	//pause the background timer
		    	countDownTimer.cancel();
		    	Log.e(TAG,"ACTION_DOWN");
		        //change the background image
		        v.setPressed(true);
		        //butterfly
		        if(v.getId()==R.id.critter_butterfly_iv || v.getId()==R.id.critter_butterfly_dot_layout){
 		   			butterflyCount=butterflyCount+1;
		   			butterfly_iv.setBackground(getResources().getDrawable(R.drawable.critters_butterfly_button_sel));
		   		}//bird
		   		else if(v.getId()==R.id.critter_bird_iv || v.getId()==R.id.critter_bird_dot_layout){
		   			birdCount=birdCount+1;
		   			bird_iv.setBackground(getResources().getDrawable(R.drawable.critters_bird_button_sel));
		   		}//rabbit
		   		else if(v.getId()==R.id.critter_rabbit_iv || v.getId()==R.id.critter_rabbit_dot_layout){
		   			rabbitCount=rabbitCount+1;
		   			rabbit_iv.setBackground(getResources().getDrawable(R.drawable.critters_rabbit_button_sel));
		   		}//frog
		   		else if(v.getId()==R.id.critter_frog_iv || v.getId()==R.id.critter_frog_dot_layout){
		   			frogCount=frogCount+1;
		   			frog_iv.setBackground(getResources().getDrawable(R.drawable.critters_frog_button_sel));
		   		}//fox
		   		else if(v.getId()==R.id.critter_fox_iv || v.getId()==R.id.critter_fox_dot_layout){
		   			foxCount=foxCount+1;
		   			fox_iv.setBackground(getResources().getDrawable(R.drawable.critters_fox_button_sel));
		   		}
		    	
		    	//calculating the total count
		    	totalCount=butterflyCount+birdCount+rabbitCount+frogCount+foxCount;
		    	
		    	//store values in db
		    	CritterCountDBManager.insertValuesIntoCritterCountTable(butterflyCount, birdCount, rabbitCount, frogCount, foxCount, totalCount);
		    	//update textviews
				setTextViews();	
		    	
		        break;
		        
		    case (MotionEvent.ACTION_POINTER_UP):
		    case (MotionEvent.ACTION_UP):
		    // ACTION_CANCEL is handled like an up, so a touch taken over by a parent still clears
		    // the pressed state and restarts the timer.
		    case (MotionEvent.ACTION_CANCEL):
		    	Log.e(TAG,"ACTION_UP");
		        //change the background image
		        v.setPressed(false);
		        //restart change image, unless the screen is paused: onResume restarts it then
		        if (isResumed()) {
		        	setTimedChangeImage();
		        }
		        break;
		}
		return true;
	}	
}
