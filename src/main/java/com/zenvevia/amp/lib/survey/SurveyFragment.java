/*
 * Shows a locally stored survey one question at a time and sends each chosen answer to the data
 * service. onCreateView reads the survey id and starts SetupSurveyTask, which loads questions and
 * answers from the database and opens a server session off the main thread, then shows question 0.
 * Picking an answer submits it in the background and starts a two-half 3D flip. applyRotation
 * turns the frame edge-on, DisplayNextView posts SwapViews, and SwapViews loads the next question
 * or the thank-you message as the second half begins. These steps share questionIndex,
 * surveyQuestions and the transitioning flag, and the Back menu item steps the index down.
 */
package com.zenvevia.amp.lib.survey;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.Rotate3dAnimation;
import com.zenvevia.amp.lib.base.AmpListFragment;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.menu.MenuAdapter;
import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

public class SurveyFragment extends AmpListFragment
{
	/**
	 * Re-initialised by loadQuestion with each question's answers.
	 */
	@Inject
	MenuAdapter adapter;
	@Inject
	private HostProvider hostProvider;
	/**
	 * Position in surveyQuestions of the question on screen. loadQuestion moves it, and the
	 * options menu shows Back only when it is not 0.
	 */
	private int questionIndex = 0;
	/**
	 * The survey to load, read from the fragment's "Id" argument; it is 0 when the argument is
	 * absent.
	 */
	private int surveyId;
	/**
	 * Server session id set by startSession and placed in every submitResponse URL.
	 */
	private Integer sessionId;
	/**
	 * Questions in Rank order, each holding its answers in Rank order. SetupSurveyTask replaces
	 * this list in the background, and loadQuestion first reads it from onPostExecute.
	 */
	ArrayList<SurveyQuestion> surveyQuestions = new ArrayList<SurveyQuestion>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.survey);
		surveyId = this.getArguments().getInt("Id", 0);
		this.transitioning = false;
		this.questionLayout = (LinearLayout) view.findViewById(R.id.question_layout_1);
		this.mainFrame = view.findViewById(R.id.menu_layout);
		this.setupBackground(mainFrame);

		// Loading runs off the main thread because it queries the database and the network. The
		// first question is shown from onPostExecute.
		SetupSurveyTask task = new SetupSurveyTask();
		task.execute();

		setHasOptionsMenu(true);

		ListView lv = (ListView) questionLayout.findViewById(android.R.id.list);
		lv.setDividerHeight(0);
		// Single-choice mode lets handleItemClick mark the picked answer with setItemChecked.
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		return view;
	}

	/**
	 * The view that both halves of the flip rotate; questionLayout supplies the pivot size and is
	 * hidden at the end.
	 */
	private View mainFrame;

	private LinearLayout questionLayout;

	/**
	 * True from an answer click until SwapViews starts the second half, so clicks during the first
	 * half are ignored.
	 */
	private boolean transitioning;

	/**
	 * Both this listener and onListItemClick route to handleItemClick.
	 */
	public void setupOnItemClickListener()
	{
		ListView lv = this.getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				handleItemClick(id, position);
			}

		});
	}

	public void onListItemClick(ListView parent, View view, int position, long id)
	{
		handleItemClick(id, position);
	}

	/**
	 * position indexes the current question's answer list directly, because loadQuestion built the
	 * adapter from that same list. The submit task runs in the background while the first half
	 * turns the frame from 0 to 90 degrees. position is passed on as the forward marker, since
	 * only -1 means back.
	 */
	public void handleItemClick(final long id, final int position)
	{
		Log.d("SurveyFragment", "clicked question. transitioning?" + transitioning);
		if (!transitioning)
		{
			this.transitioning = true;
			SurveyQuestion currQuestion = surveyQuestions.get(questionIndex);

			List<Item> answers = currQuestion.getAnswers();
			SurveyAnswer selectedAnswer = (SurveyAnswer) answers.get(position);
			this.getListView().setItemChecked(position, true);
			SubmitSurveyTask task = new SubmitSurveyTask();
			task.execute(selectedAnswer.getId());

			applyRotation(position, 0, 90);

		}
	}

	/**
	 * Delegates to the one-argument overload and ignores its result.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		onCreateOptionsMenu(menu);
	}

	/**
	 * Adds Back (id 2) for every question except the first. loadQuestion invalidates the menu, so
	 * this runs again after each index change.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = false;
		if (questionIndex != 0)
		{
			menu.add(Menu.NONE, 2, Menu.NONE, "Back").setIcon(android.R.drawable.ic_media_previous);
			result = true;
		}
		return result;
	}

	/**
	 * Back loads the previous question at once and flips the other way, from 0 to -90. SwapViews
	 * then calls loadQuestion with 0, which redraws that same question. The item counts as handled
	 * even when the index is already 0.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		switch (item.getItemId())
		{
		case 2:
			if (questionIndex > 0)
			{
				loadQuestion(this.getView(), -1);
				applyRotation(-1, 0, -90);
			}
			result = true;
			break;
		}
		return result;
	}

	/**
	 * Questions are loaded before the session starts. onPostExecute runs on the UI thread, where
	 * loadQuestion with direction 0 shows the first question.
	 */
	private class SetupSurveyTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			surveyQuestions = getSurveyQuestions(surveyId);
			startSession();
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			loadQuestion(SurveyFragment.this.getView(), 0);

		}
	};

	/**
	 * Sends one answer id in the background; the reply is not used here.
	 */
	private class SubmitSurveyTask extends AsyncTask<Integer, Void, Void>
	{
		@Override
		protected Void doInBackground(Integer... params)
		{
			submitResponse(params[0]);
			return null;
		}
	};

	/**
	 * Asks the data service to open a session for surveyId, and the integer reply becomes
	 * sessionId. It runs on SetupSurveyTask's background thread.
	 */
	protected void startSession()
	{
		String url = hostProvider.getDataServiceUrl() + "Survey.svc/surveys/submit/" + surveyId + "/start";
		HttpAmpService httpService = new HttpAmpService(url);
		sessionId = httpService.getInteger();
		Log.d("SurveyFragment", "have session Id:" + sessionId);
	}

	/**
	 * Sends one answer as a GET to ".../session/<sessionId>/<answerId>".
	 */
	protected void submitResponse(int answerId)
	{

		String url = hostProvider.getDataServiceUrl() + "Survey.svc/surveys/submit/session/" + sessionId + "/" + answerId;
		HttpAmpService httpService = new HttpAmpService(url);
		httpService.get();
	}

	/**
	 * direction is added to questionIndex before the lookup: 1 moves forward, -1 moves back and 0
	 * redraws. The label is 1-based, so index 2 of 5 questions reads "Question 3 of 5".
	 */
	public void loadQuestion(View view, int direction)
	{
		System.out.println("loadQuestion: " + direction);
		questionIndex += direction;
		SurveyQuestion question = surveyQuestions.get(questionIndex);
		String progressLabelText = "Question " + (questionIndex + 1) + " of " + surveyQuestions.size();
		String questionText = question.getText();
		List<Item> answers = question.getAnswers();

		adapter.init(this.getActivity(), this.getRootItem(), answers, MenuAdapter.MenuType.SURVEY, R.layout.simple_list_item_single_choice);

		TextView progressLabel = (TextView) view.findViewById(R.id.progress_label_1);
		progressLabel.setText(progressLabelText);
		TextView questionTitle = (TextView) view.findViewById(R.id.title_1);
		questionTitle.setText(questionText);

		ListView listView = (ListView) questionLayout.findViewById(android.R.id.list);
		listView.setAdapter(adapter);
		// Rebuilds the options menu so Back appears or disappears with the new index.
		getSherlockActivity().supportInvalidateOptionsMenu();
	}

	/**
	 * Setup a new 3D rotation on the container view.
	 * 
	 * @param position
	 *            the answer that was clicked, or -1 when going back
	 * @param start
	 *            the start angle at which the rotation must begin
	 * @param end
	 *            the end angle of the rotation
	 */
	private void applyRotation(int position, float start, float end)
	{
		// Find the center of the container
		final float centerX = questionLayout.getWidth() / 2.0f;
		final float centerY = questionLayout.getHeight() / 2.0f;

		// Create a new 3D rotation with the supplied parameter
		// The animation listener is used to trigger the next animation
		final Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, centerX, centerY, 310.0f, true);
		// 500 ms with fillAfter keeps the frame edge-on at the end angle until SwapViews starts
		// the second half. The accelerate interpolator here pairs with the decelerate interpolator
		// there.
		rotation.setDuration(500);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		// The listener receives the clicked position, or -1 for Back, which sets the direction of
		// the second half.
		rotation.setAnimationListener(new DisplayNextView(position));

		mainFrame.startAnimation(rotation);
	}

	/**
	 * This class listens for the end of the first half of the animation. It
	 * then posts a new action that effectively swaps the views when the
	 * container is rotated 90 degrees and thus invisible.
	 */
	private final class DisplayNextView implements Animation.AnimationListener
	{
		private final int mDirection;

		private DisplayNextView(int direction)
		{
			mDirection = direction;
		}

		public void onAnimationStart(Animation animation)
		{
		}

		public void onAnimationEnd(Animation animation)
		{
			// Posting runs the swap on the frame's UI thread after this callback returns.
			mainFrame.post(new SwapViews(mDirection));
		}

		public void onAnimationRepeat(Animation animation)
		{
		}
	}

	/**
	 * This class is responsible for swapping the views and start the second
	 * half of the animation.
	 */
	private final class SwapViews implements Runnable
	{
		private final int mDirection;

		public SwapViews(int direction)
		{
			mDirection = direction;
		}

		public void run()
		{
			final float centerX = questionLayout.getWidth() / 2.0f;
			final float centerY = questionLayout.getHeight() / 2.0f;
			Rotate3dAnimation rotation;

			// Back ended at -90 and resumes from 90; forward ended at 90 and resumes from -90.
			// Either way the flip keeps turning the same way.
			if (mDirection == -1)
			{
				rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);
			}
			else
			{
				rotation = new Rotate3dAnimation(-90, 0, centerX, centerY, 310.0f, false);
			}

			rotation.setDuration(500);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());

			rotation.setAnimationListener(new Animation.AnimationListener()
			{
				// Captures questionIndex when the swap is set up, before onAnimationStart loads
				// anything.
				int index = questionIndex;

				public void onAnimationStart(Animation animation)
				{
					// While questions remain, forward loads the next one. Back passes 0 because
					// onOptionsItemSelected already stepped back. After the last question the
					// thank-you text replaces the question layout; with 5 questions, answering
					// index 4 ends the survey.
					if (index < (surveyQuestions.size() - 1))
					{
						loadQuestion(getView(), mDirection == -1 ? 0 : 1);
					}
					else
					{
						TextView thankYouMessage = (TextView) getView().findViewById(R.id.thank_you_message);
						thankYouMessage.setVisibility(View.VISIBLE);
						Log.d("SurveyFragment", "setting question layout to gone");
						questionLayout.setVisibility(View.INVISIBLE);
					}
				}

				public void onAnimationRepeat(Animation animation)
				{
				}

				public void onAnimationEnd(Animation animation)
				{
				}
			});

			mainFrame.startAnimation(rotation);
			// Cleared as soon as the second half starts, so a new answer can be taken while it
			// still runs.
			transitioning = false;
		}
	}

	/**
	 * Reads the survey's questions and then each question's answers, both in Rank order, while
	 * holding the main database's lock. The finally block unlocks even when a query throws. Each
	 * answer becomes a SurveyAnswer item of type "SurveyAnswer".
	 */
	@SuppressWarnings("static-access")
	private ArrayList<SurveyQuestion> getSurveyQuestions(int rootId)
	{
		ArrayList<SurveyQuestion> questions;
		Cursor questionCursor, answerCursor;
		DatabaseService database = DatabaseManager.getMainDatabase();
		String questionQuery, answerQuery;
		try
		{
			database.lock();
			questionQuery = "SELECT _id, Text from SurveyQuestion WHERE SurveyId=" + rootId + " ORDER BY Rank";
			questionCursor = database.rawQuery(questionQuery);
			questions = new ArrayList<SurveyQuestion>();
			while (questionCursor.moveToNext())
			{
				SurveyQuestion question = new SurveyQuestion();
				int questionId = questionCursor.getInt(questionCursor.getColumnIndex("_id"));
				question.setId(questionId);
				question.setText(questionCursor.getString(questionCursor.getColumnIndex("Text")));

				List<Item> answers = new ArrayList<Item>();
				answerQuery = "SELECT _id, Text from SurveyAnswer WHERE SurveyQuestionId=" + questionId + " ORDER BY Rank";
				answerCursor = database.rawQuery(answerQuery);
				while (answerCursor.moveToNext())
				{
					SurveyAnswer answer = new SurveyAnswer();
					answer.setId(answerCursor.getInt(answerCursor.getColumnIndex("_id")));
					answer.setName(answerCursor.getString(answerCursor.getColumnIndex("Text")));
					answer.setItemType("SurveyAnswer");
					answers.add(answer);
				}
				// Each answer cursor is closed before the next question's query opens another.
				answerCursor.close();
				question.setAnswers(answers);
				questions.add(question);
			}
			questionCursor.close();
		}
		finally
		{
			database.unlock();
		}
		return questions;
	}
}
