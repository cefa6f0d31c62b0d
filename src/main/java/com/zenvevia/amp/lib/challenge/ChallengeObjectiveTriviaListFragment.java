/*
 * Shows the objectives of one trivia challenge, records a starting status for each objective on
 * first display, and lets the user quit or see a completion image. onCreateView reads the
 * challenge id and Item from the fragment arguments and loads the challenge's objectives. It
 * passes them, with the count of already answered ones, to ChallengeObjectiveManager, then builds
 * the list adapter. onResume reads those shared counters back to refresh the "N more" label. Once
 * nothing is left and the manager's display flag is set, it runs setAnimations, which picks a
 * success or failure image by pass percentage and slides a status panel in and out.
 */
package com.zenvevia.amp.lib.challenge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.button.AmpButton;
import com.zenvevia.amp.lib.image.DrawableWrapper;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.map.gps_map.ChallengeObjectiveMenuAdapter;
import com.zenvevia.amp.lib.nav.NavigationManagerImpl;

import java.util.List;

public class ChallengeObjectiveTriviaListFragment extends AmpFragment {
	private static String TAG = "ChallengeObjectiveTriviaListFragment";
	/**
	 * Counts objectives whose stored status is PASSED or FAILED when the view is built. Both
	 * outcomes count, so the label shows how many are still unanswered.
	 */
	private int objectivesCompletedCount = 0;
	private String itemType;
	private Item item;
	private Bundle args;
	/**
	 * Set when the user closes the status panel, so the 5-second timer does not start the
	 * slide-off animation a second time.
	 */
	private boolean isCancelAnim;

	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Log.d(TAG + "-onCreateView():",
				"savedInstanceState=" + savedInstanceState);
		this.args = this.getArguments();
		Log.d(TAG + "-onCreateView():", "args=" + this.args);
		// rootId becomes -1 when the "Id" argument is absent. It selects the challenge whose menu
		// items are loaded below.
		this.rootId = this.getArguments().getInt("Id", -1);
		this.itemType = this.getArguments().getString("ItemType");
		if (this.itemType == null) {
			this.itemType = "None";
		}
		// The challenge Item itself: its id is the parent key of every objective row and of the
		// tables deleted on quit, and its extra properties drive the completion image.
		this.item = (Item) this.getArguments().get("Item");
		final View ret = super.onCreateView(inflater, container,
				savedInstanceState, R.layout.challenge_trivia_layout);
		setupBackground(ret);
		final ListView directionsList = (ListView) ret
				.findViewById(R.id.directions_list);

		// List order matters: when ordering is required, only index 0 starts out unlocked.
		final List<Item> objectives = ItemManager.getChallengeMenuItem(this.rootId);
		// save in objective manager
		ChallengeObjectiveManager.setObjectivesItemArray(objectives);

		for (int i = 0; i < objectives.size(); i++) {
			Item item = objectives.get(i);
			int id = item.getId();
			String statusValue = ChallengeObjectiveDBManager
					.getObjectiveStatusValue(id);
			// With no stored status, a row is inserted. For example, three new objectives with
			// ordering required get UNLOCKED, LOCKED, LOCKED; without ordering, all three get
			// UNLOCKED. Newly inserted rows never add to the completed count.
			if (statusValue == null) {
				if (NavigationManagerImpl.ObjectiveCompletionOrderingRequired) {
					if (i == 0) {
						ChallengeObjectiveDBManager.insertIntoObjectivesTable(
								id, this.item.getId(), "UNLOCKED",
								-1, -1, false);
					} else {
						ChallengeObjectiveDBManager.insertIntoObjectivesTable(
								id, this.item.getId(), "LOCKED", -1,
								-1, false);
					}
				} else {
					ChallengeObjectiveDBManager.insertIntoObjectivesTable(id,
							this.item.getId(), "UNLOCKED", -1, -1,
							false);
				}
			} else {
				// count up the completed objectives
				if (statusValue.equalsIgnoreCase("PASSED")
						|| statusValue.equalsIgnoreCase("FAILED")) {
					// Any other stored value leaves the count unchanged.
					this.objectivesCompletedCount++;
				}
			}

		}
		// The shared counter starts from the stored statuses of this challenge.
		ChallengeObjectiveManager.setCompletedObjectives(this.objectivesCompletedCount);

		// runOnUiThread runs the block at once when already on the UI thread, otherwise posts it.
		// Inside, item is the challenge field, not the loop variable. With 5 objectives and 2
		// answered, the label reads "3 more".
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				TextView completedObjectivesCountTV = (TextView) ret
						.findViewById(R.id.trivia_objectives_count_tv);
				
				completedObjectivesCountTV.setText((objectives.size() - objectivesCompletedCount) + " more");

				ChallengeObjectiveMenuAdapter menuAdapter = new ChallengeObjectiveMenuAdapter(
						getActivity(), item, objectives, true);
				directionsList.setAdapter(menuAdapter);
			}
		});

		AmpButton quitButtonAmpButton = (AmpButton) ret
				.findViewById(R.id.trivia_quit_btn);
		setupButtonColors(quitButtonAmpButton);

		AmpButton quitButton = (AmpButton) ret.findViewById(R.id.trivia_quit_btn);
		quitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				showUpdateAlert(ChallengeObjectiveTriviaListFragment.this
						.getActivity());
			}
		});

		return ret;
	}

	/**
	 * Confirms before quitting. "No" sits on the positive button and only dismisses; "yes" sits on
	 * the negative button and discards progress.
	 */
	public void showUpdateAlert(final Activity ctx) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
		String title = LibraryApplication
				.getAppDomainSetting("UnknownItemAlertTitle");
		if (title == null || title.trim().length() == 0) {
			title = LibraryApplication.context.getResources().getString(
					R.string.unknown_item_title);
		}

		String message = LibraryApplication
				.getAppDomainSetting("UnknownItemAlertText");
		if (message == null || message.trim().length() == 0) {
			message = LibraryApplication.context.getResources().getString(
					R.string.unknown_item_message);
		}

		alertDialog.setTitle("Quit Challenge");
		alertDialog.setMessage("Are you sure you want to quit and lose your progress?");

		// set positive button, do nothing and dismiss dialog box
		alertDialog.setPositiveButton(R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int which) {
						dialog.dismiss();
					}
				});

		// set negative button, finish challenge
		alertDialog.setNegativeButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int which) {
						// remove from challenge table
						ChallengeObjectiveDBManager.deleteChallengeTables(item
								.getId());

						// The host activity is finished only after the challenge's stored tables
						// have been deleted.
						ctx.finish();
					}
				});

		alertDialog.show();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Skips the refresh until the adapter has been set. It then uses the manager's counters
		// instead of the count taken at creation, so changes recorded there since then appear.
		if (((ListView) this.getView().findViewById(R.id.directions_list))
				.getAdapter() != null) {
			
			int totalCount = ChallengeObjectiveManager.getTotalCount();
			int completedObjectiveCount = ChallengeObjectiveManager
					.getCompletedObjectives();
			TextView completedObjectivesCountTV = (TextView) this.getView()
					.findViewById(R.id.trivia_objectives_count_tv);
			completedObjectivesCountTV.setText((totalCount - completedObjectiveCount) + " more");

			BaseAdapter menuAdapter = (BaseAdapter) ((ListView) this
					.getView().findViewById(R.id.directions_list))
					.getAdapter();
			// Redraws the rows so they reflect the current objective statuses.
			menuAdapter.notifyDataSetChanged();
			
			// show image?
			if ((totalCount - completedObjectiveCount) == 0 && ChallengeObjectiveManager.isDisplayImageOnChallengeCompletion()) {
				// The flag is cleared before anything is shown, so the panel appears once per
				// setting rather than on every resume. The item property must equal "true",
				// ignoring case.
				ChallengeObjectiveManager.setDisplayImageOnChallengeCompletion(false);
				if (this.item.getItemExtraProperty("DisplayImageOnChallengeCompletion") != null && this.item
						.getItemExtraProperty("DisplayImageOnChallengeCompletion").equalsIgnoreCase("true")) {
					this.setAnimations();
				}
			}
		}
	}

	private void setAnimations() {
		Animation animation = AnimationUtils.loadAnimation(this.getActivity(),
				R.anim.slide_on_up);
		final Animation animationOffDown = AnimationUtils.loadAnimation(
				this.getActivity(), R.anim.challenge_slide_off_down);
		final RelativeLayout layoutAnims = (RelativeLayout) this.getView()
				.findViewById(R.id.trivia_challenge_status_layout);
		layoutAnims.setVisibility(View.VISIBLE);

		// disable background
		layoutAnims.setOnClickListener(new View.OnClickListener() {
			// An empty handler consumes taps so the views beneath the panel do not receive them.
			public void onClick(View whichView) {
			}

		});

		// percentage
		int reqPercentage = 0;
		// Without this property the requirement stays 0, so any result counts as success. A
		// non-integer value makes parseInt throw NumberFormatException.
		if (item.getItemExtraProperty("CompletionPercentageRequirement") != null) {
			reqPercentage = Integer.parseInt(item
					.getItemExtraProperty("CompletionPercentageRequirement"));
		}

		int completionCount = 0;
		// Only PASSED counts here, unlike the completed count, which also includes FAILED.
		for (int i = 0; i < ChallengeObjectiveManager.getTotalCount(); i++) {
			String statusValue = ChallengeObjectiveDBManager
					.getObjectiveStatusValue(ChallengeObjectiveManager
							.getObjectiveItemArray().get(i).getId());
			if (statusValue != null
					&& statusValue.equalsIgnoreCase("PASSED")) {
				completionCount++;
			}
		}
		
		// Integer division truncates: 2 of 3 passed gives 200 / 3 = 66, so a requirement of 67
		// selects the failure image.
		int completionPerc = completionCount * 100 / ChallengeObjectiveManager.getTotalCount();

		// When the chosen URL property is missing, the image view keeps whatever background it
		// already had.
		if (completionPerc >= reqPercentage) {
			if (item.getItemExtraProperty("SuccessImageUrl") != null) {
				DrawableWrapper.setBackgroundDrawable((ImageView)this.getView()
						.findViewById(R.id.trivia_challenge_status_iv),
						ImageFinder.getDrawable(item
								.getItemExtraProperty("SuccessImageUrl")));
			}
		} else {
			if (item.getItemExtraProperty("FailureImageUrl") != null) {
				DrawableWrapper.setBackgroundDrawable((ImageView)this.getView()
						.findViewById(R.id.trivia_challenge_status_iv),
						ImageFinder.getDrawable(item
								.getItemExtraProperty("FailureImageUrl")));
			}
		}

		layoutAnims.startAnimation(animation);

		((ImageView) this.getView().findViewById(
				R.id.trivia_challenge_status_close_iv))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View whichView) {
						// Marks the panel as closed by hand and slides it off at once.
						isCancelAnim = true;
						layoutAnims.startAnimation(animationOffDown);
					}

				});

		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
				// Starts when the slide-on begins, so the panel stays up for about 5 seconds in
				// total. onTick does nothing; only onFinish matters.
				CountDownTimer waitTimer = new CountDownTimer(5000, 1000) {

					public void onTick(long millisUntilFinished) {
					}

					public void onFinish() {
						if (!isCancelAnim) {
							layoutAnims.startAnimation(animationOffDown);
						}
					}
				}.start();

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

		});

		animationOffDown.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				((ImageView) getView().findViewById(
						R.id.trivia_challenge_status_close_iv))
						.setVisibility(View.GONE);
				((ImageView) getView().findViewById(
						R.id.trivia_challenge_status_iv))
						.setVisibility(View.GONE);
				// Hides the panel and clears its animation, so the layout stays gone rather than
				// held at the slide's final frame.
				layoutAnims.setVisibility(View.GONE);
				layoutAnims.clearAnimation();

			}

		});

	}
}
