/*
 * Supplies list rows from a list of CommentInfo, one row per entry, showing the message, the
 * answers text and an icon chosen from the rating. The first time a row is built, its child views
 * are looked up once and kept in a holder set as the view's tag. Later calls that receive that
 * view for reuse read the holder back instead of searching again.
 */
package com.calvibex.ad.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvibex.ad.R;
import com.calvibex.ad.model.CommentInfo;

import java.util.ArrayList;

public class RecentQuestionAdapter extends BaseAdapter {

    private ArrayList<CommentInfo> questions;
    private LayoutInflater inflater;

    private Context context;

    public RecentQuestionAdapter(Context context, ArrayList<CommentInfo> questions) {
        this.questions = questions;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return questions.size();
    }

    @Override
    public Object getItem(int i) {
        return questions.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        RecentQuestionHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_recent_question, null);

            holder = new RecentQuestionHolder();

            holder.message = (TextView) convertView.findViewById(R.id.message);
            holder.answers = (TextView) convertView.findViewById(R.id.answers);
            holder.rating = (ImageView) convertView.findViewById(R.id.rating);

            convertView.setTag(holder);

        } else {
            // A recycled view was inflated by the branch above, so its tag holds the holder made
            // there.
            holder = (RecentQuestionHolder) convertView.getTag();
        }

        final CommentInfo item = questions.get(position);

        holder.message.setText(item.getMessage());
        holder.answers.setText(item.getAnswers());

        // Only a rating of exactly 0 shows the no-answer icon; any other value, negatives
        // included, shows the yes icon, so a rating of 3 gives ic_answer_yes.
        if (item.getRating() == 0) {
            holder.rating.setImageResource(R.drawable.ic_answer_no);
        } else {
            holder.rating.setImageResource(R.drawable.ic_answer_yes);
        }

        return convertView;
    }

    /**
     * Caches the three child views of one row, so reuse skips the findViewById lookups.
     */
    static class RecentQuestionHolder {
        TextView message;
        TextView answers;
        ImageView rating;
    }
}
