/*
 * Builds the lecture list rows from the raw lecture maps. With an empty searchKeyword it adds a
 * how-to video row at position 0, and it always adds a blank bottom-bar row at the end, so
 * getCount is the item count plus one or two. getView first resets each recycled row, then styles
 * it by position, reading the last-played lecture from SharedPreferences and a progress value from
 * RepeatDBAdapter to choose a tint. The owning activity sets searchKeyword and calls
 * notifyDataSetChanged whenever the search changes.
 */
package com.cyberix.pattern500alite.lecture;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyberix.pattern500alite.R;
import com.cyberix.pattern500alite.db.RepeatDBAdapter;

import java.util.List;
import java.util.Map;

public class LectureChooseAdapter extends ArrayAdapter<Map<String, Object>> {
    private LayoutInflater mInflater;
    private int resource;

    /**
     * This adapter is opened and closed around each row's lookup in getView rather than held open.
     */
    private RepeatDBAdapter rAdapter;
    /**
     * Set by the activity. An empty value means the video row is present and each data index is
     * the position minus one.
     */
    public String searchKeyword = "";

    public LectureChooseAdapter(Context context, int resource, List<Map<String, Object>> objects) {
        super(context, resource, objects);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resource = resource;
        rAdapter = new RepeatDBAdapter(context);
    }

    @Override
    public int getCount() {
        // Example: four lectures with no keyword give six rows (the video row, four lectures and
        // the blank end row); with a keyword, the same four give five rows.
        return super.getCount() + 1 + (searchKeyword.equals("") ? 1 : 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are inflated without a parent. A reused view arrives carrying whatever the last row
        // it showed set on it, which is why the following lines reset visibility, colors and
        // background.
        if (convertView == null) convertView = mInflater.inflate(resource, null);
        convertView.setBackgroundColor(Color.TRANSPARENT);
        // Resets the alpha that the locked rows below lower, so a reused view does not stay faded.
        convertView.getBackground().setAlpha(255);
        convertView.findViewById(R.id.buy_next).setVisibility(View.GONE);
        convertView.findViewById(R.id.lr_top_bar).setVisibility(View.GONE);
        convertView.findViewById(R.id.lr_bottom_bar).setVisibility(View.GONE);
        ((TextView) convertView.findViewById(R.id.lecture_number)).setTextColor(getContext().getResources().getColor(android.R.color.black));
        ((TextView) convertView.findViewById(R.id.lecture_title)).setTextColor(getContext().getResources().getColor(android.R.color.black));
        convertView.findViewById(R.id.how_to_indicator).setVisibility(View.GONE);
        // For the video row, a title and an indicator replace the lecture number, and the
        // last-lecture marker is forced to its plain color.
        if (position == 0 && searchKeyword.equals("")) {
            convertView.findViewById(R.id.lecture_number).setVisibility(View.GONE);
            ((TextView) convertView.findViewById(R.id.lecture_number)).setText("");
            ((TextView) convertView.findViewById(R.id.lecture_title)).setText("");
            convertView.setBackgroundResource(R.drawable.list_background);
            convertView.findViewById(R.id.last_lecture).setBackgroundColor(getContext().getResources().getColor(R.color.non_last));
            ((TextView) convertView.findViewById(R.id.lecture_title)).setText("어플 사용법 동영상 보기");
            ((TextView) convertView.findViewById(R.id.lecture_title)).setGravity(Gravity.START);
            convertView.findViewById(R.id.how_to_indicator).setVisibility(View.VISIBLE);
        } else if (position == getCount() - 1) {
            ((TextView) convertView.findViewById(R.id.lecture_number)).setText("");
            ((TextView) convertView.findViewById(R.id.lecture_title)).setText("");
            // The end row carries only the bottom bar and no data; the activity ignores taps on
            // it.
            convertView.findViewById(R.id.lr_bottom_bar).setVisibility(View.VISIBLE);
        } else {
            // Uses the same position-to-index shift as the activity's click handler.
            Map<String, Object> info = getItem(searchKeyword.equals("") ? position - 1 : position);

            convertView.findViewById(R.id.lecture_number).setVisibility(View.VISIBLE);
            ((TextView) convertView.findViewById(R.id.lecture_number)).setText(info.get("LectureNum") + "");
            ((TextView) convertView.findViewById(R.id.lecture_title)).setText(info.get("Name").toString());

            convertView.setBackgroundResource(0);


            ((TextView) convertView.findViewById(R.id.lecture_title)).setGravity(Gravity.LEFT);

            // Highlights the row whose lecture number equals the stored Last value, which defaults
            // to -1 when nothing has been stored.
            SharedPreferences pref = getContext().getSharedPreferences("PatternPreferences", Context.MODE_PRIVATE);
            int last = pref.getInt("Last", -1);
            View lastView = convertView.findViewById(R.id.last_lecture);
            if ((Integer) info.get("LectureNum") == last) {
                lastView.setBackgroundColor(getContext().getResources().getColor(R.color.last));
            } else {
                lastView.setBackgroundColor(getContext().getResources().getColor(R.color.non_last));
            }

            rAdapter.open();
            // getPerm must supply a Progress entry, because unboxing a missing value into an int
            // throws a NullPointerException.
            Map<String, Integer> perm = rAdapter.getPerm((Integer) info.get("LectureNum"));
            int progress = perm.get("Progress");
            convertView.setBackgroundColor(getContext().getResources().getColor(android.R.color.white));
            // Chooses the tint from progress: below 10 is plain, 10 to 89 is half tint, and 90 or
            // more is full tint. For example, a progress of 45 selects the half tint.
            if (progress < 10) {
                convertView.setBackgroundResource(R.drawable.list_background);
            } else if (progress < 90) {
                convertView.setBackgroundResource(R.drawable.list_half_tint_background);
            } else {
                convertView.setBackgroundResource(R.drawable.list_full_tint_background);
            }
            rAdapter.close();
            // Lectures above 2 are drawn faded with gray text, matching the activity, which opens
            // only lectures numbered below 3.
            if ((Integer) info.get("LectureNum") > 2) {
                // Alpha applies to the drawable chosen above, so it must come after
                // setBackgroundResource; mutate keeps it off the state other rows share.
                convertView.getBackground().mutate().setAlpha(30);
                ((TextView) convertView.findViewById(R.id.lecture_number)).setTextColor(getContext().getResources().getColor(android.R.color.darker_gray));
                ((TextView) convertView.findViewById(R.id.lecture_title)).setTextColor(getContext().getResources().getColor(android.R.color.darker_gray));
            } else {
                convertView.getBackground().setAlpha(255);
                ((TextView) convertView.findViewById(R.id.lecture_number)).setTextColor(getContext().getResources().getColor(android.R.color.black));
                ((TextView) convertView.findViewById(R.id.lecture_title)).setTextColor(getContext().getResources().getColor(android.R.color.black));
            }
        }

        return convertView;
    }
}
