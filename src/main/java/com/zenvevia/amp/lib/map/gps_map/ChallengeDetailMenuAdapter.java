/*
 * Shows a challenge's answer choices as list rows, one row per answer string, and tracks which row
 * the user has picked. Before the challenge is submitted or already answered, tapping a row moves
 * the highlight (currentPosition) and redraws the list. Once either flag is set, taps are ignored
 * and every row shows a correct or incorrect mark. init must be called before the list asks for a
 * count or views, because the answer list and inflater are only set there.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.image.DrawableWrapper;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.menu.MenuAdapter;
import com.google.inject.Inject;

import java.util.ArrayList;

public class ChallengeDetailMenuAdapter extends MenuAdapter implements View.OnClickListener {
    public static final String TAG = ChallengeDetailMenuAdapter.class.getSimpleName();

    /**
     * One answer text per row; its size is the row count.
     */
    private ArrayList<String> answerObject;
    private boolean isAlreadyAnswered;
    private boolean isSubmit;
    private int selectedPosition;
    /**
     * Index of the highlighted row, where -1 means no row is selected; getCurrentPosition returns
     * this value.
     */
    private int currentPosition = -1;
    private LayoutInflater mInflater;
    private Context context;
    private int correctAnswerPosition;
    private Item item;

    @Inject
    public ChallengeDetailMenuAdapter(final Activity activity) {
        super(activity);
    }

    public void init(final Context context, final Bundle extraData,  final ArrayList<String> answerObject, final int userAnswerPosition, final int correctAnswerPosition, final boolean isAlreadyAnswered, final Item item) {
        super.init(item);
        this.context = context;
        this.mInflater =  LayoutInflater.from(context);
        this.answerObject = answerObject;
        this.selectedPosition = userAnswerPosition;
        this.isAlreadyAnswered = isAlreadyAnswered;
        this.correctAnswerPosition = correctAnswerPosition;
        this.item = item;
    }

    @Override
    public int getCount() {
        return answerObject.size();
    }

    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    @Override
    public Object getItem(final int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Row 0 gets its own view type, so a recycled view from the first row is never reused for
        // other rows, though both types inflate the same layout.
        return position == 0 ? 0 : 1;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        MenuViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.challenge_detail_cell_menu, null);

            holder = new MenuViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.objective_name);
            holder.image = (ImageView) convertView.findViewById(R.id.objective_image);
            convertView.setTag(holder);
        } else {
            holder = (MenuViewHolder) convertView.getTag();
        }

        holder.name.setText(answerObject.get(position));
        // Storing the position on the label lets onClick find out which row was tapped.
        holder.name.setTag(position);
        if(isAlreadyAnswered || isSubmit){
            holder.image.setVisibility(View.VISIBLE);

            // For an earlier answer, the stored user choice becomes the highlight. For example,
            // with correct answer 1 and user answer 2, row 1 shows the correct mark, every other
            // row shows the incorrect mark, and row 2 is highlighted.
            if(isAlreadyAnswered){
                currentPosition = selectedPosition;
            }

            if (correctAnswerPosition == position) {
                DrawableWrapper.setBackgroundDrawable(holder.image, this.context.getResources().getDrawable(R.drawable.challenge_detail_correct));
            }else{
                DrawableWrapper.setBackgroundDrawable(holder.image, this.context.getResources().getDrawable(R.drawable.challenge_detail_incorrect));
            }
        }else{
            holder.image.setVisibility(View.INVISIBLE);
        }

        convertView = getFormatter().setupRowHeight(convertView, item, holder.image);
        getFormatter().setTextColor(item, holder.name);
        convertView = getFormatter().setBackground(item, convertView);

        // This colour is set after the formatter's background so the selection highlight takes
        // precedence over it.
        if(currentPosition == position) {
            convertView.setBackgroundColor(getFormatter().getSelectedBkgColor(item));
        }else{
            convertView.setBackgroundColor(getFormatter().getBkgColor(item));
        }

        convertView.setOnClickListener(this);
        return convertView;
    }

    static class MenuViewHolder {
        TextView name;
        ImageView image;
    }

    @Override
    public void onClick(View v) {

        // Selection is locked once the challenge is answered or submitted.
        if(isAlreadyAnswered || isSubmit){
            return;
        }

        final String selectedPosition = v.findViewById(R.id.objective_name).getTag().toString();

        currentPosition = Integer.parseInt(selectedPosition);

        // The tapped row's parent is taken to be the ListView. Refreshing its adapter redraws
        // every row, so the highlight moves from the old row to the new one.
        ListView lv = (ListView)v.getParent();

        ((BaseAdapter)lv.getAdapter()).notifyDataSetChanged();
    }

    public int getCurrentPosition(){
        return currentPosition;
    }

    /**
     * Only rows drawn after this call show the marks, because getView reads the flag. Taps are
     * ignored from then on.
     */
    public void setIsSubmit(boolean isSubmit){
        this.isSubmit = isSubmit;
    }
}
