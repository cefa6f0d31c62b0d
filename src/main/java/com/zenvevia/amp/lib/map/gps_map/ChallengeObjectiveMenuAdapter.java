/*
 * Backs a list of challenge objectives: each row shows the objective's name and an icon chosen
 * from its stored status, the challenge id and the row position. Each row carries its position as
 * a tag and uses the adapter as its click listener. A click stores the position in
 * ChallengeObjectiveManager and starts the objective's intent, with extras saying it was opened
 * from the list and whether it is trivia.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.challenge.ChallengeObjectiveDBManager;
import com.zenvevia.amp.lib.challenge.ChallengeObjectiveManager;
import com.zenvevia.amp.lib.item.Item;

import java.util.List;

/**
 * Lists a challenge's objectives with their status icon, read again from the database on every
 * row, so notifyDataSetChanged shows progress made on other screens. A tap opens the objective.
 */
public class ChallengeObjectiveMenuAdapter extends BaseAdapter implements View.OnClickListener {
	private final Activity activity;
	private final Item challenge;
	private final List<Item> objectives;
	/**
	 * Passed on as the fromTriviaType extra when an objective is opened.
	 */
	private final boolean trivia;
	private final LayoutInflater mInflater;

	public ChallengeObjectiveMenuAdapter(Activity activity, Item challenge, List<Item> objectives, boolean trivia) {
		this.activity = activity;
		this.challenge = challenge;
		this.objectives = objectives;
		this.trivia = trivia;
		this.mInflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return objectives.size();
	}

	@Override
	public Item getItem(int position) {
		return objectives.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Item ids serve as row ids.
		return objectives.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled row is reused; otherwise a new one is inflated without being attached to
			// parent.
			convertView = mInflater.inflate(R.layout.challenge_detail_cell_menu, parent, false);
		}
		Item objective = objectives.get(position);
		((TextView) convertView.findViewById(R.id.objective_name)).setText(objective.getName());
		// The status is read on every bind, so a refresh shows what the database holds now.
		String status = ChallengeObjectiveDBManager.getObjectiveStatusValue(objective.getId());
		((ImageView) convertView.findViewById(R.id.objective_image)).setImageDrawable(
				ChallengeObjectiveManager.getObjectiveStatus(activity, status, challenge.getId(), position));
		// The tag is set on every bind, so a recycled row reports its current position and not the
		// one it had before.
		convertView.setTag(position);
		convertView.setOnClickListener(this);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		int position = (Integer) v.getTag();
		// The position is stored in ChallengeObjectiveManager's static state before the activity
		// starts.
		ChallengeObjectiveManager.setPosition(position);
		Intent intent = Factory.getNavigationManager().getIntentForItem(objectives.get(position));
		intent.putExtra("fromList", true);
		intent.putExtra("fromTriviaType", trivia);
		activity.startActivity(intent);
	}
}
