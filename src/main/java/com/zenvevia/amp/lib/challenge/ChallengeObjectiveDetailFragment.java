/*
 * Shows one challenge objective in this fragment. The objective is either a GPS check-in or a
 * multiple-choice question, shown with HTML content in a WebView, an optional hint button, a count
 * of objectives left, and a submit button whose label and effect change as the objective moves on.
 * onCreateView reads the arguments and the objective's stored row, then sets the flags
 * isAlreadyAnswered, isSubmit, isDone and isLockedStatus, which the submit listener branches on. A
 * submit checks range through ChallengeObjectiveManager.checkGPSTracker, stores the result, may
 * unlock the next objective, and then calls checkNextPosition to turn the button into Next or
 * Done. UpdateWebviewTask builds the page off the UI thread and shares cssUpdateInProgress and
 * imageDownloadInProgress with the image callbacks, so the progress indicator hides only when both
 * are finished.
 */
package com.zenvevia.amp.lib.challenge;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.button.AmpButton;
import com.zenvevia.amp.lib.image.DrawableWrapper;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.map.gps_map.ChallengeDetailMenuAdapter;
import com.zenvevia.amp.lib.map.gps_map.directions.ChallengesDirectionsPlugin;
import com.zenvevia.amp.lib.nav.NavigationManagerImpl;
import com.zenvevia.amp.lib.web.AbstractWebviewManager;
import com.zenvevia.amp.lib.web.AmpWebViewClient;
import com.zenvevia.amp.lib.web.WebViewManager;
import com.google.inject.Inject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ChallengeObjectiveDetailFragment extends AmpFragment implements AbstractWebviewManager.WebviewManagerDelegate
{
    /**
     * Argument key whose value is parsed as a boolean and passed to webClient.setLeaveApp; when it
     * is absent or empty, the client keeps its own setting.
     */
    private static final String IEP_EXTERNAL_LINKS = "externallinks";
    /**
     * Fade-out time for the progress indicator once both the page build and image downloads have
     * finished.
     */
    private static final int PROGRESS_ANIMATION_TIME_MILLIS = 1000;
    /**
     * Fade time for the WebView, fading out before the page is rebuilt and back in after it loads.
     */
    private static final int WEBVIEW_ANIMATION_TIME_MILLIS = 2000;
    private static String TAG = "ChallengeObjectiveDetailFragment";
    private String content;
    private WebView webview;
    @Inject private AmpWebViewClient webClient;
    /**
     * True from UpdateWebviewTask.onPreExecute until its onPostExecute; while it is true, a
     * finished image download does not hide the indicator.
     */
    private boolean cssUpdateInProgress = false;
    /**
     * Set by onStartImageDownload and cleared by onCompleteImageDownload; while it is true, a
     * finished page build leaves the indicator showing.
     */
    private boolean imageDownloadInProgress = false;
    private View progressIndicator;
    private Bundle args;
    private String objectivetype;
    private String objectiveStatus;
    private String itemType;
    private boolean fromList;
    private ListView directionsList;
    @Inject private ChallengeDetailMenuAdapter adapter;
    /**
     * Index in the answers array whose "correct" flag is true; if several are true the last one
     * wins, and if none is true it keeps its previous value.
     */
    private int correctAnswerPosition;
    private boolean isAnswered;
    /**
     * True when the stored row already has a checked answer; presses then only move on to the next
     * objective or finish.
     */
    private boolean isAlreadyAnswered;
    /**
     * True once no other UNLOCKED objective is found; the button then reads Done and a press
     * finishes the activity.
     */
    private boolean isDone;
    /**
     * True while the objective waits for its first check-in or submit; it is cleared once the
     * result is stored, so later presses navigate instead.
     */
    private boolean isSubmit;
    /**
     * Set only by checkNextPosition; it is the item opened next when the screen was reached from
     * the list.
     */
    private Item item, nextItem = null;
    /**
     * Captured in onCreateOptionsMenu so the click handler can swap the status icon later; it
     * stays null until the menu is created.
     */
    private Menu optionsMenu;
    private TextView objectivesToComplete_tv;
    /**
     * Count of parsed answer options; when it is zero, a question can be submitted with nothing
     * selected.
     */
    private int optionsSize;
    /**
     * Stored status LOCKED; every press then shows an out-of-order or out-of-range alert and
     * changes nothing.
     */
    private boolean isLockedStatus;
    /**
     * Set when the user closes the result panel, so the timed slide-off in setAnimations does not
     * play it a second time.
     */
    private boolean isCancelAnim;
    private boolean fromTriviaType;
    /**
     * Drawable id picked for check-in objectives from the GPS result at creation time; it stays
     * zero for questions, which leaves the status-based icon in place.
     */
    private int checkinStatusIcon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        Log.d(TAG + "-" + "onCreateView():", "savedInstanceState=" + savedInstanceState);

        // Kept in a field because the hint listener and setupWebview read it later.
        this.args= this.getArguments();
        Log.d(TAG + "-" + "onCreateView():", "args=" + args);

        // Defaults to -1 when absent; UpdateWebviewTask passes it to WebViewManager.
        this.rootId = args.getInt("Id", -1);
        this.itemType = args.getString("ItemType");
        // Falls back to "None" so getHtmlContent never receives a null item type.
        if (itemType == null)
        {
        	this.itemType = "None";
        }
        
        this.item = (Item) args.get("Item");
        

        // Must come before setupWebview, which hands content to the web client and to the
        // background task.
        this.setupContent(args.getString("Content"));
        if (args.getBoolean("fromList") == true)
        {
        	fromList = true;
        }
        else
        	fromList = false;

        if (args.getBoolean("fromTriviaType") == true)
        {
        	fromTriviaType = true;
        }
        else
        	fromTriviaType = false;

        // Tells the directions plugin that a detail view is open, except when the screen was
        // launched from trivia.
        if(fromTriviaType == false) {
        	ChallengesDirectionsPlugin.isobjectiveDetailViewLoaded = true;
        }

        View v = super.onCreateView(inflater, container, savedInstanceState, R.layout.challenge_objective_detail_screen);

        this.setupBackground(v);
        this.progressIndicator = v.findViewById(R.id.challenge_detail_wv_progress);

        this.setupWebview(v);

        // The providehint argument must be present; only the text "true", in any case, shows the
        // button, and anything else leaves it invisible but still wired.
        if (args.getString("providehint").equalsIgnoreCase("true"))
        {
	        this.setupButtonColors(((AmpButton) v.findViewById(R.id.challenge_detail_hint_btn)));
	        ((AmpButton) v.findViewById(R.id.challenge_detail_hint_btn)).setVisibility(View.VISIBLE);
        }
        else
 	        ((AmpButton) v.findViewById(R.id.challenge_detail_hint_btn)).setVisibility(View.INVISIBLE);

        ((AmpButton) v.findViewById(R.id.challenge_detail_hint_btn)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
            	 // Title and text are read from the arguments at click time, not when the listener
            	 // is created.
            	 showHintAlert(getActivity(), args.getString("hintalerttitle"), args.getString("hintalerttext"));
            }
        });
        
        final AmpButton submit_btn = (AmpButton) v.findViewById(R.id.challenge_detail_submit_btn);
        this.setupButtonColors(submit_btn);

        // Only the question branch gives this list an adapter; check-in objectives leave it empty.
        directionsList = ((ListView)v.findViewById(android.R.id.list));

        objectivetype = args.getString("objectivetype");
        // objectivetype must be present; a value other than checkin or question skips both setup
        // branches.
        if(objectivetype.equalsIgnoreCase("checkin"))
        {
        	// item comes from the "Item" argument and must be non-null for this lookup.
        	com.zenvevia.amp.lib.challenge.ChallengeObjectiveDBManager.Objectives objective = ChallengeObjectiveDBManager.getObjectiveValues(item.getId());
        	objectiveStatus = objective.getObjective_status();
        	if (objectiveStatus != null && objectiveStatus.equalsIgnoreCase("LOCKED"))
        			isLockedStatus = true;
        	else
        			isLockedStatus = false;
        	
        	// The flag is a nullable Boolean; null counts as not yet answered.
        	if (objective.getObjective_check_answer() != null && objective.getObjective_check_answer())
        	{
        		isAlreadyAnswered = true;
        		// Scans for the first UNLOCKED objective after the current one, then rescans from
        		// 0. For example, with 5 objectives and current position 3, it checks 4 and then 0
        		// to 4. checkNextPosition also moves the manager's position and sets nextItem.
        		int nextPosition = ChallengeObjectiveManager.getCurrentPosition() + 1;
        		boolean isFound = checkNextPosition(nextPosition);
        		if (!isFound)
        		{
        			isFound = checkNextPosition(0);// Wrap around and look for an unlocked objective from the start
        		}
            	if (isFound)
            	{
            		submit_btn.setText("Next");
            	}
            	else
            	{
            		// No unlocked objective is left anywhere, so the challenge is treated as
            		// complete.
            		isDone = true;
            		submit_btn.setText("Done");
            		/*DisplayImage on Challenge Completion*/
            		ChallengeObjectiveManager.setDisplayImageOnChallengeCompletion(true);
            	}
        	}
        	else 
        	{   submit_btn.setText("check In");
        		// The first press will run the GPS check and store the result.
        		isSubmit = true;
        	}
        	// The menu does not exist yet: onCreateOptionsMenu shows this in-range icon.
        	String objective_state = ChallengeObjectiveManager.checkGPSTracker(getActivity(), item, TAG);
        	if (objective_state == null)
        	{
        		checkinStatusIcon = R.drawable.challenge_detail_locked;
        		
        	}
        	else if (objective_state.equalsIgnoreCase("PASSED"))
        		checkinStatusIcon = R.drawable.challenge_detail_unlocked;
        	else 
        		checkinStatusIcon = R.drawable.challenge_detail_locked;
        }
        
        else if (objectivetype.equalsIgnoreCase("question"))
        {
        	// Option texts are kept in JSON order, so a list index, correctAnswerPosition and the
        	// adapter's position all mean the same option.
        	ArrayList<String> optionsArray = new ArrayList<String>();
            String text;
            try
            {
                // Expects a JSON array of objects with "text" and "correct". A parse error is
                // logged, and the options read before the bad entry are kept.
                JSONArray valarray = new JSONArray(args.getString("answers"));
                for (int i = 0; i < valarray.length(); i++)
                {
                    text  = valarray.getJSONObject(i).getString("text");
                    if (valarray.getJSONObject(i).getBoolean("correct"))
                    	correctAnswerPosition = i;
                    optionsArray.add(text);
                }
            }
            catch (JSONException e)
            {
             Log.e("JSON", "There was an error parsing the JSON", e);
            }
            optionsSize = optionsArray.size();
            com.zenvevia.amp.lib.challenge.ChallengeObjectiveDBManager.Objectives objective = ChallengeObjectiveDBManager.getObjectiveValues(item.getId());
        	// The stored selection is used only when the question is already answered; otherwise
        	// it is reset to -1 before being given to the adapter.
        	int selectedAnswer = objective.getObjective_selected_answer();
        	if(objective.getObjective_check_answer() != null && objective.getObjective_check_answer())
        	{
        		isAlreadyAnswered = true;
        		isAnswered = true;
        		int nextPosition = ChallengeObjectiveManager.getCurrentPosition() + 1;
        		boolean isFound = checkNextPosition(nextPosition);
        		if (!isFound)
        		{
        			isFound = checkNextPosition(0);
        		}
            	if (isFound)
            	{
            		submit_btn.setText("Next");
            	}
            	else
            	{
            		isDone = true;
            		submit_btn.setText("Done");
            		/*DisplayImage on Challenge Completion*/
            		ChallengeObjectiveManager.setDisplayImageOnChallengeCompletion(true);
            	}
        	}
        	else
        	{
        		selectedAnswer = -1;
        		isSubmit = true;
        		submit_btn.setText("Submit");
        	}
        	objectiveStatus = objective.getObjective_status();
        	if (objectiveStatus != null && objectiveStatus.equalsIgnoreCase("LOCKED"))
    			isLockedStatus = true;
        	else
    			isLockedStatus = false;
        	
        	// The adapter must be initialised before it is attached to the list.
        	adapter.init(getActivity(), args, optionsArray, selectedAnswer, correctAnswerPosition, isAnswered, item);
            directionsList.setAdapter(adapter);
         }
        
        
        // Counts objectives stored as PASSED or FAILED; LOCKED, UNLOCKED and missing rows do not
        // count. For example, 6 objectives with 2 passed and 1 failed shows "3 more".
        int objectivesCompletedCount = 0;
        for (int i=0; i<ChallengeObjectiveManager.getTotalCount(); i++)
        {
        	// This local shadows the field objectiveStatus, so the field keeps this objective's
        	// own status for setImageForMenuItem.
        	String objectiveStatus = ChallengeObjectiveDBManager.getObjectiveStatusValue(ChallengeObjectiveManager.getObjectiveItemArray().get(i).getId());
        	if (objectiveStatus != null && (objectiveStatus.equalsIgnoreCase("PASSED") || objectiveStatus.equalsIgnoreCase("FAILED")))
        		objectivesCompletedCount ++;
        	
        }
        objectivesToComplete_tv = (TextView) v.findViewById(R.id.challenge_detail_tocomplete_qns_tv);
        this.setTextColor(objectivesToComplete_tv);
        objectivesToComplete_tv.setText((ChallengeObjectiveManager.getTotalCount() - objectivesCompletedCount) + " more");
        

        // The branch order matters: the locked check applies first, then the check-in flow, then
        // the question flow with its selection check.
        submit_btn.setOnClickListener(new View.OnClickListener() {
        	
		public void onClick(View v)
        {
			if(isLockedStatus)
			{
				String title, message;
				// A global flag decides whether a lock is explained as ordering or as distance.
				if (NavigationManagerImpl.ObjectiveCompletionOrderingRequired)
				{
					title = "Out of Order";
					message = "You must complete the prior objectives before you complete this objective";
				}
				else
				{
					title = "Out of Range";
					message = "You are not close enough to complete this objective";
					
				}
				// Relies on onCreateOptionsMenu having already set optionsMenu.
				DrawableWrapper.setBackgroundDrawableForMenuItem(optionsMenu.findItem(R.id.challenge_objective_status), getActivity().getResources().getDrawable(R.drawable.challenge_detail_locked));
				showHintAlert(getActivity(), title, message);
			}
			else if(objectivetype.equalsIgnoreCase("checkin"))
			{
				// The check-in was already recorded, so a press only advances or finishes.
				if(isAlreadyAnswered)
	    		{
	        		if (isDone)
	        		{
	        			getActivity().finish();
	        		}
	        		else
	        		{
				        // From the list, the next objective's screen is opened carrying fromList,
				        // so the chain stays in list mode; otherwise the plugin flag asks the map
				        // to show the next objective.
				        if (fromList == true)
				        {
				        	Intent intent= Factory.getNavigationManager().getIntentForItem(nextItem);
							intent.putExtra("fromList", fromList);
				        	startActivity(intent);
				        }
				        else{
				        	if(fromTriviaType == false) {
				        		ChallengesDirectionsPlugin.showNextObjective = true;
				        	}
				        }
				        getActivity().finish();
	        		}
	    		}
				else if (isSubmit)
				{
					// Range is checked again at press time; on null nothing is stored and isSubmit
					// stays set, so the user can retry.
					String objective_state = ChallengeObjectiveManager.checkGPSTracker(getActivity(), item, TAG);
					if (objective_state == null)
					{
						String title = "Out of Range", message = "You are not close enough to complete this objective";
						showHintAlert(getActivity(), title, message);
						DrawableWrapper.setBackgroundDrawableForMenuItem(optionsMenu.findItem(R.id.challenge_objective_status), getActivity().getResources().getDrawable(R.drawable.challenge_detail_locked));
						
					}
					else
					{
						// Clearing isSubmit sends later presses to the Done or navigate branches
						// below.
						isSubmit = false;
						// a FAILED check-in is stored as done too, so it counts like a FAILED question
						ChallengeObjectiveManager.setCompletedObjectives(ChallengeObjectiveManager.getCompletedObjectives()+1);
						objectivesToComplete_tv.setText((ChallengeObjectiveManager.getTotalCount() - (ChallengeObjectiveManager.getCompletedObjectives())) + " more");
						// Only PASSED changes the icon; any other non-null state is still stored
						// and counted.
						if (objective_state.equalsIgnoreCase("PASSED"))
						{
							// Normalises the case of the value before it is stored.
							objective_state = "PASSED";
							DrawableWrapper.setBackgroundDrawableForMenuItem(optionsMenu.findItem(R.id.challenge_objective_status),getActivity().getResources().getDrawable(R.drawable.challenge_objective_passed));
						}
						
						// A check-in has no answer, so both index columns are -1 and the row is
						// marked as answered.
						ChallengeObjectiveDBManager.insertIntoObjectivesTable(item.getId(),
								ItemManager.getParentIdForItem(item.getId()), objective_state, -1, -1, true);
						
						//Objective Ordering Logic
						if (NavigationManagerImpl.ObjectiveCompletionOrderingRequired)
						{
							// Unlocking the next objective has to happen before the search below,
							// so checkNextPosition can find it as UNLOCKED.
							ChallengeObjectiveDBManager.insertIntoObjectivesTable(ChallengeObjectiveManager.getNextObjectiveItemWithoutIncreasingPosition(), 
									ItemManager.getParentIdForItem(item.getId()), "UNLOCKED", -1, -1, false);
						}
							
                	    int nextPosition = ChallengeObjectiveManager.getCurrentPosition() + 1;
                		boolean isFound = checkNextPosition(nextPosition);
                		if (!isFound)
                		{
                			isFound = checkNextPosition(0);// Wrap around and look for an unlocked objective from the start
                		}
                    	if (isFound)
                    	{
                    		submit_btn.setText("Next");
                    	}
                    	else
                    	{
                    		isDone = true;
                    		submit_btn.setText("Done");
                    		/*DisplayImage on Challenge Completion*/
                    		ChallengeObjectiveManager.setDisplayImageOnChallengeCompletion(true);
                    	}
                    	/*Displays the Slide-On Animation*/
                    	if(item.getItemExtraProperty("DisplayGraphic") != null && item.getItemExtraProperty("DisplayGraphic").equalsIgnoreCase("true"))
                    	{
                    		setAnimations(objective_state);
	        			}
					}
				}
				else if (isDone)
				{
	        		// Finishing from Done asks the map for the next objective only when the screen
	        		// was opened from neither the list nor trivia.
	        		if(fromList == false && fromTriviaType == false)
	        		{
	        			ChallengesDirectionsPlugin.showNextObjective = true;
	        		}
	        		getActivity().finish();
				}
				else
				{
				    // Reached after a successful check-in when another unlocked objective was
				    // found.
				    if (fromList == true)
				    {
				    	Intent intent= Factory.getNavigationManager().getIntentForItem(nextItem);
						intent.putExtra("fromList", fromList);
				    	startActivity(intent);
				    }
				    else{
				    	if(fromTriviaType == false)
				    	{
				    		ChallengesDirectionsPlugin.showNextObjective = true;
				    	}
				    }
				    getActivity().finish();
				}
			}
		    else if (adapter.getCurrentPosition() == -1 && isAlreadyAnswered == false && optionsSize != 0)
	        {
	        	showHintAlert(getActivity(), "Select an Answer!", "You must select one of the multiple choice answers before you submit.");
	        }
    		else if(isAlreadyAnswered)
    		{
        		if (isDone)
        		{
        			getActivity().finish();
        		}
        		else
        		{
			        if (fromList == true)
			        {
			        	Intent intent= Factory.getNavigationManager().getIntentForItem(nextItem);
						intent.putExtra("fromList", fromList);
			        	startActivity(intent);
			        }
			        else{
			        	if(fromTriviaType == false) {
			        		ChallengesDirectionsPlugin.showNextObjective = true;
			        	}
			        }
			        getActivity().finish();
        		}
    		}
			else if (isSubmit)
			{
				// Questions also need the user to be in range before an answer is accepted.
				String objective_state = ChallengeObjectiveManager.checkGPSTracker(getActivity(), item, TAG);
				if (objective_state == null)
				{
					String title = "Out of Range", message = "You are not close enough to complete this objective";
					showHintAlert(getActivity(), title, message);
					DrawableWrapper.setBackgroundDrawableForMenuItem(optionsMenu.findItem(R.id.challenge_objective_status), getActivity().getResources().getDrawable(R.drawable.challenge_detail_locked));
					
				}
				else
				{
					isAnswered = true;					
					isSubmit = false;
					// For example, with correctAnswerPosition 2, picking 2 stores PASSED and
					// picking 0 stores FAILED; both add one to the completed count.
					int userOption = adapter.getCurrentPosition();
					if (userOption == correctAnswerPosition)
					{
						objective_state = "PASSED";
						ChallengeObjectiveManager.setCompletedObjectives(ChallengeObjectiveManager.getCompletedObjectives()+1);
						objectivesToComplete_tv.setText((ChallengeObjectiveManager.getTotalCount() - (ChallengeObjectiveManager.getCompletedObjectives())) + " more");
						DrawableWrapper.setBackgroundDrawableForMenuItem(optionsMenu.findItem(R.id.challenge_objective_status),getActivity().getResources().getDrawable(R.drawable.challenge_objective_passed));
					}
					else if (userOption != correctAnswerPosition)
					{
						objective_state = "FAILED";
						ChallengeObjectiveManager.setCompletedObjectives(ChallengeObjectiveManager.getCompletedObjectives()+1);
						objectivesToComplete_tv.setText((ChallengeObjectiveManager.getTotalCount() - (ChallengeObjectiveManager.getCompletedObjectives())) + " more");
						DrawableWrapper.setBackgroundDrawableForMenuItem(optionsMenu.findItem(R.id.challenge_objective_status),getActivity().getResources().getDrawable(R.drawable.challenge_objective_failed));
					}
					else
						objective_state = "UNLOCKED";
					
					// The selected and correct indices are stored so a later onCreateView can
					// restore the selection.
					ChallengeObjectiveDBManager.insertIntoObjectivesTable(item.getId(),
							ItemManager.getParentIdForItem(item.getId()), objective_state, userOption,
							correctAnswerPosition, true);

					// boolean from NavigationManagerImpl, true if objectives need to be completed in order
					if (NavigationManagerImpl.ObjectiveCompletionOrderingRequired)
					{
						// Must run before the next-objective search below for the same reason as
						// in the check-in flow.
						ChallengeObjectiveDBManager.insertIntoObjectivesTable(
								ChallengeObjectiveManager.getNextObjectiveItemWithoutIncreasingPosition(),
								ItemManager.getParentIdForItem(item.getId()),
								"UNLOCKED", -1, -1, false);
					}
					
					((ChallengeDetailMenuAdapter)directionsList.getAdapter()).setIsSubmit(true);
					((ChallengeDetailMenuAdapter)directionsList.getAdapter()).notifyDataSetChanged();
					
                	    int nextPosition = ChallengeObjectiveManager.getCurrentPosition() + 1;
                		boolean isFound = checkNextPosition(nextPosition);
                		if (!isFound)
                		{
                			isFound = checkNextPosition(0);// Wrap around and look for an unlocked objective from the start
                		}
                    	if (isFound) 
                    	{
                    		submit_btn.setText("Next");
                    	}
                    	else
                    	{
                    		isDone = true;
                    		submit_btn.setText("Done");
                    		/*DisplayImage on Challenge Completion*/
                    		ChallengeObjectiveManager.setDisplayImageOnChallengeCompletion(true);
                    	}
                    	/*Displays the Slide-On Animation*/
                    	if(item.getItemExtraProperty("DisplayGraphic") != null && item.getItemExtraProperty("DisplayGraphic").equalsIgnoreCase("true"))
                    	{
                    		// Shows the success or failure image for the state that was just
                    		// stored.
                    		setAnimations(objective_state);
	        			}
				}
			}
			else if (isDone)
			{
        		// Same Done handling as in the check-in flow.
        		if(fromList == false && fromTriviaType == false)
        		{
        			ChallengesDirectionsPlugin.showNextObjective = true;
        		}
        		getActivity().finish();
			}
			else
			{
			    // Reached after an answered question when another unlocked objective exists.
			    if (fromList == true)
			    {
			    	Intent intent= Factory.getNavigationManager().getIntentForItem(nextItem);
					intent.putExtra("fromList", fromList);
			    	startActivity(intent);
			    }
			    else{
			    	if(fromTriviaType == false) {
			    		ChallengesDirectionsPlugin.showNextObjective = true;
			    	}
			    }
			    getActivity().finish();
			}
        }
        });
        return v;
    }
    
    /**
     * Scans from nextPosition to the end for the first objective stored as UNLOCKED. On a hit it
     * sets nextItem and the manager's position, and returns true. A nextPosition at or beyond the
     * total returns false without scanning, which is why callers follow up with a scan from 0.
     */
    private boolean checkNextPosition(int nextPosition)
    {
    	boolean isFound = false; 
		for	(int i = nextPosition; i < ChallengeObjectiveManager.getTotalCount(); i++)
    	{
			Item tempItem = ChallengeObjectiveManager.getObjectiveItemArray().get(i);
    		String status = ChallengeObjectiveDBManager.getObjectiveStatusValue(tempItem.getId());
    		if (status != null && status.equalsIgnoreCase("UNLOCKED"))
    		{
    			isFound = true;
        		nextItem = tempItem;
        		ChallengeObjectiveManager.setPosition(i);
        		break;
    		}
    	}
		return isFound;
    }
    
    /* Sets up the Animation and displays the success/failure image on the screen
     * @param String objective_state*/
    private void setAnimations(String objective_state)
    {
        // The result panel slides up, starts a slide-off three seconds after the slide-on begins,
        // and can be closed earlier with its close image.
        Animation slideOnUp = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_on_up);
        final Animation slideOffDown = AnimationUtils.loadAnimation(getActivity(), R.anim.challenge_slide_off_down);
        final RelativeLayout layout = (RelativeLayout) this.getView().findViewById(R.id.challenge_detail_objective_status_layout);
        layout.setVisibility(View.VISIBLE);
        // An empty listener makes the panel clickable, so taps on it do not reach the views
        // underneath.
        layout.setOnClickListener(new View.OnClickListener() { public void onClick(View view) {}});

        if (objective_state.equalsIgnoreCase("PASSED"))
        {
        	// With no image URL for the state, the image view keeps whatever background it already
        	// had.
        	if (item.getItemExtraProperty("SuccessImageUrl") != null)
        	{
        		DrawableWrapper.setBackgroundDrawable((ImageView) this.getView().findViewById(R.id.challenge_detail_objective_status_iv),
        				ImageFinder.getDrawable(item.getItemExtraProperty("SuccessImageUrl")));
        	}
        }
        else if (objective_state.equalsIgnoreCase("FAILED"))
        {
        	if (item.getItemExtraProperty("FailureImageUrl") != null)
        	{
        		DrawableWrapper.setBackgroundDrawable((ImageView) this.getView().findViewById(R.id.challenge_detail_objective_status_iv),
        				ImageFinder.getDrawable(item.getItemExtraProperty("FailureImageUrl")));
        	}
        }
       
        layout.startAnimation(slideOnUp);
       
        ((ImageView) this.getView().findViewById(R.id.challenge_detail_objective_status_close_iv)).setOnClickListener(new View.OnClickListener() { public void onClick(View v){
        	isCancelAnim = true;
            layout.startAnimation(slideOffDown);
        }});
        
        slideOnUp.setAnimationListener(new Animation.AnimationListener()
        {
    		public void onAnimationEnd(Animation animation) { }
    		public void onAnimationRepeat(Animation animation) { }
    		public void onAnimationStart(Animation animation)
    		{
    	        // The timer starts when slide-on starts, so the three seconds include the slide-on
    	        // animation's own duration.
    	        new CountDownTimer(3000, 1000)
    	        {
    				@Override
    				public void onTick(long millisUntilFinished){ }

    				@Override
    				public void onFinish()
    				{ 
    					// Skips the slide-off when the user already closed the panel by hand.
    					if (!isCancelAnim)
    						layout.startAnimation(slideOffDown);
    				}
    			}.start();
    		}
    	});
        slideOffDown.setAnimationListener(new Animation.AnimationListener()
        {
    		public void onAnimationEnd(Animation animation)
    		{
    				((ImageView) getView().findViewById(R.id.challenge_detail_objective_status_close_iv)).setVisibility(View.GONE);
    				((ImageView) getView().findViewById(R.id.challenge_detail_objective_status_iv)).setVisibility(View.GONE);
    	            // Hides the panel once the slide-off ends, and clears the animation so it does
    	            // not replay.
    	            layout.setVisibility(View.GONE);
    	            layout.clearAnimation();
    		}
    		public void onAnimationRepeat(Animation animation) {}
    		public void onAnimationStart(Animation animation) {}
    	});
    }


    /**
     * Only stores the raw content; the page is rebuilt by setupWebview and UpdateWebviewTask.
     */
    public void setupContent(String newContent)
    {
        this.content = newContent;
    }



    @SuppressLint("SetJavaScriptEnabled")
    public void setupWebview(View v)
    {
        // Looks the view up only the first time; later calls reuse the stored WebView.
        if (this.webview == null)
            this.webview = (WebView)v.findViewById(R.id.challenge_detail_wv);

        this.webview.setHorizontalScrollBarEnabled(false);
        this.webview.getSettings().setJavaScriptEnabled(true);
        // Page scripts can call the annotated methods of JavascriptInterfacee through the name
        // "amp".
        this.webview.addJavascriptInterface(new JavascriptInterfacee(), "amp");
        this.webview.setWebChromeClient(new WebChromeClient()
        {
        });
        this.webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        this.webview.setWillNotCacheDrawing(true);
        this.webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Resources are always fetched again instead of being served from the WebView cache.
        this.webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The client is given the raw content before it is attached to the view.
        this.webClient.init(this.getActivity(), content);
        this.webview.setWebViewClient(this.webClient);

        String leaveAppString = this.args.getString(IEP_EXTERNAL_LINKS);
		if (leaveAppString != null && !"".equals(leaveAppString))
		{
			// parseBoolean gives true only for "true" in any case; any other text turns leaving
			// the app off.
			boolean leaveApp = Boolean.parseBoolean(leaveAppString);
			this.webClient.setLeaveApp(leaveApp);
		}
            
		// Starts the background build; until it finishes, the WebView is fading out and the
		// indicator is showing.
		this.loadWebviewContent(v);
    }

    public void loadWebviewContent(View v)
    {
		boolean firstLoad = true;
		this.loadCachedFile(firstLoad, v);
    }


    private void loadCachedFile(boolean firstLoad, View v)
    {
        // A fresh task is needed on every call because an AsyncTask instance can only be executed
        // once.
        UpdateWebviewTask task = new UpdateWebviewTask(v);
        task.execute(new String[]{content});
    }

	/**
	 * Finds the WebView in v rather than using the field; a null v, such as from getView() after
	 * the view is gone, does nothing.
	 */
	private void loadWebviewContent(String content, View v)
	{
		if (v != null)
		{
            WebView webview = (WebView)v.findViewById(R.id.challenge_detail_wv);
			webview.setBackgroundColor(Color.TRANSPARENT);
			// The drawable-resource base URL lets relative references in the HTML resolve to the
			// app's bundled drawables.
			webview.loadDataWithBaseURL("file:///android_res/drawable/", content, "text/html", "UTF8", null);
        }
	}


	@Override
	public void onCompleteImageDownload()
	{
		// The indicator hides only if the page build has also finished; otherwise onPostExecute
		// hides it.
		this.imageDownloadInProgress = false;
		if (!cssUpdateInProgress)
			this.hideProgressIndicator();
	}


	@Override
	public void onStartImageDownload()
	{
		// Marks a download as running so onPostExecute leaves the indicator showing.
		this.imageDownloadInProgress = true;

		this.showProgressIndicator();
	}


    private void showProgressIndicator()
    {
        if (progressIndicator != null)
            progressIndicator.setVisibility(View.VISIBLE);
    }
    private void hideProgressIndicator()
    {
        if (progressIndicator != null)
            animateAlphaFadeCompat(progressIndicator, false, PROGRESS_ANIMATION_TIME_MILLIS);
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void animateAlphaFadeCompat(View view, boolean fadeIn, int durationMillis)
    {
        // From API 12 the view fades with a property animation; on older releases the visibility
        // simply switches with no fade.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
        {
            int alphaTarget = fadeIn ? 255 : 0;
            view.animate().alpha(alphaTarget).setDuration(durationMillis);
        }
        else
        {
              if (fadeIn)
                  view.setVisibility(View.VISIBLE);
              else
                  view.setVisibility(View.INVISIBLE);
        }
    }


    //so can invalidate the css and have it update
    private class UpdateWebviewTask extends AsyncTask<String, Void, String>
    {
        private View v;

        public UpdateWebviewTask(View v)
        {
            this.v= v;
        }


        @Override
        protected void onPreExecute()
        {
        	// Runs on the UI thread before the background work starts, so the flag is set before
        	// any download callback can check it.
        	animateAlphaFadeCompat(webview, false, WEBVIEW_ANIMATION_TIME_MILLIS); 
        	cssUpdateInProgress = true;
        	showProgressIndicator();
        }

        @Override
        protected String doInBackground(String... params)
        {
        	// Runs off the UI thread and builds the final HTML from rootId, the raw content and
        	// itemType, passing this fragment as the delegate for download callbacks.
        	WebViewManager man = new WebViewManager(rootId);
        	String newContent = man.getHtmlContent(ChallengeObjectiveDetailFragment.this, params[0], true, itemType);
         	
        	return newContent;
        }

        @Override
        protected void onPostExecute(String newContent)
        {
            super.onPostExecute(newContent);
            // Back on the UI thread, it loads the HTML, hides the indicator unless images are
            // still loading, and clears the flag.
            loadWebviewContent(newContent, v);

            if (!imageDownloadInProgress)
                  hideProgressIndicator();
            cssUpdateInProgress = false;
        	animateAlphaFadeCompat(webview, true, WEBVIEW_ANIMATION_TIME_MILLIS); 
        }
    }

	/**
	 * Delegate callback that loads ready-made HTML into the current view without running the
	 * background build again.
	 */
	@Override
	public void reloadWebview(String content)
	{
		this.webview.clearCache(false);
		this.webview.clearView();
		this.loadWebviewContent(content, this.getView());
	}

	@Override
	public void onResume() {
		 super.onResume();
	 }
	 
	 @Override
	 public void onPause() {
		     super.onPause();
	 }
	 
	 /**
	  * A plain dialog with one OK button that only dismisses it; it is used for hints and for lock
	  * and range alerts.
	  */
	 private void showHintAlert(Activity ctx, String title, String message)
	 {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title);
        builder.setMessage(message);
    	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
    	{		
    		public void onClick(DialogInterface dialog, int which)
    		{
    			dialog.dismiss();
    		}
    	});
    	builder.show();
	 }
	 
	 /**
	  * Sets the status icon first from the stored status, then overrides it for check-ins with the
	  * icon chosen in onCreateView. The item is disabled, so it only shows state.
	  */
	 @Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
		{
			inflater.inflate(R.menu.menu_challenge_detail, menu);
			
			optionsMenu = menu;
			MenuItem menuItem = menu.findItem(R.id.challenge_objective_status);
			this.setImageForMenuItem(menuItem);
			if (checkinStatusIcon != 0)
				DrawableWrapper.setBackgroundDrawableForMenuItem(menuItem, getActivity().getResources().getDrawable(checkinStatusIcon));
			menuItem.setEnabled(false);
			super.onCreateOptionsMenu(menu, inflater);
		}
	 	

		@Override
		public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
			// Reports every menu selection as handled, so none reaches other handlers.
			return true;
		}

	 
		/**
		 * Chooses the icon from the parent item's per-status URL property and falls back to a
		 * bundled drawable when the URL is missing or blank. For example, FAILED with a blank
		 * ObjectiveFailedIconUrl uses challenge_objective_failed. A null status leaves the menu's
		 * own icon.
		 */
		private void setImageForMenuItem(MenuItem menuItem)
		{
			if (objectiveStatus != null)
			{
				int parentItemId = ItemManager.getParentIdForItem(this.item.getId());
				Item item = ItemManager.getItemForId(parentItemId);
				if (objectiveStatus.equalsIgnoreCase("PASSED"))
				{
					if ((item.getItemExtraProperty("ObjectivePassedIconUrl") != null) && (!item.getItemExtraProperty("ObjectivePassedIconUrl").trim().equalsIgnoreCase("")))
						DrawableWrapper.setBackgroundDrawableForMenuItem(menuItem, ImageFinder.getDrawable(item.getItemExtraProperty("ObjectivePassedIconUrl")));
					else
						DrawableWrapper.setBackgroundDrawableForMenuItem(menuItem, getActivity().getResources().getDrawable(R.drawable.challenge_objective_passed));
				}
				else if (objectiveStatus.equalsIgnoreCase("FAILED"))
				{
					if (item.getItemExtraProperty("ObjectiveFailedIconUrl") != null && !item.getItemExtraProperty("ObjectiveFailedIconUrl").trim().equalsIgnoreCase(""))
						DrawableWrapper.setBackgroundDrawableForMenuItem(menuItem, ImageFinder.getDrawable(item.getItemExtraProperty("ObjectiveFailedIconUrl")));
					else
						DrawableWrapper.setBackgroundDrawableForMenuItem(menuItem, getActivity().getResources().getDrawable(R.drawable.challenge_objective_failed));
				}
				else if (objectiveStatus.equalsIgnoreCase("LOCKED"))
				{
					if ((item.getItemExtraProperty("ObjectiveLockedIconUrl") != null) && (!item.getItemExtraProperty("ObjectiveLockedIconUrl").trim().equalsIgnoreCase("")))
						DrawableWrapper.setBackgroundDrawableForMenuItem(menuItem, ImageFinder.getDrawable(item.getItemExtraProperty("ObjectiveLockedIconUrl")));
					else
						DrawableWrapper.setBackgroundDrawableForMenuItem(menuItem, getActivity().getResources().getDrawable(R.drawable.challenge_detail_locked));
				}
				else
				{
					if ((item.getItemExtraProperty("ObjectiveUnlockedIconUrl") != null) && (!item.getItemExtraProperty("ObjectiveUnlockedIconUrl").trim().equalsIgnoreCase("")))
						DrawableWrapper.setBackgroundDrawableForMenuItem(menuItem, ImageFinder.getDrawable(item.getItemExtraProperty("ObjectiveUnlockedIconUrl")));
					else
						DrawableWrapper.setBackgroundDrawableForMenuItem(menuItem, getActivity().getResources().getDrawable(R.drawable.challenge_detail_unlocked));
				}
			}
			
		}
		 


    /**
     * Bridge exposed to page scripts as "amp" by setupWebview.
     */
    @SuppressWarnings("unused")
    public final class JavascriptInterfacee
    {
    	@JavascriptInterface
      public void playMedia(String mediaAddress)
      {
  		  Log.e(TAG, "mediaAddress=" + mediaAddress);

		  // The address is parsed as given and handed to whichever activity handles ACTION_VIEW
		  // for it.
		  startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mediaAddress)));
      }
    }
}
