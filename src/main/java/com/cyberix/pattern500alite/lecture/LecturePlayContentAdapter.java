/*
 * Renders sentences as numbered lines. The background color comes from the blackboard_color
 * preference, read once in the constructor, and the text is white on green and black otherwise.
 * When searchKeyword is non-empty and appears in a line, each occurrence is colored with the main
 * color through spans. Each row's icon button passes its Sentences item to the OnGoToLectureClick
 * callback.
 */
package com.cyberix.pattern500alite.lecture;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyberix.pattern500alite.R;
import com.cyberix.pattern500alite.utils.Constants;
import com.cyberix.pattern500alite.utils.Sentences;

import java.util.List;

public class LecturePlayContentAdapter extends ArrayAdapter<Sentences> {
    /**
     * This is the same list passed to ArrayAdapter; getCount and getView read it directly.
     */
    private List<Sentences> objects;
    private LayoutInflater mInflater;
    private int resource;
    /**
     * Passed to TextView.setTextSize, which treats it as scaled pixels. setFont does not refresh
     * the list, so a new size applies only to rows bound after the change.
     */
    private int font;
    public String searchKeyword;
    private OnGoToLectureClick onLectureClick;

    private Context context;
    private int color;
    private int goToLectureImage;

    public LecturePlayContentAdapter(Context context, int resource, List<Sentences> objects, int font, OnGoToLectureClick onLectureClick, String searchKeyword) {

        super(context, resource, objects);
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.resource = resource;
        this.objects = objects;
        this.font = font;
        this.onLectureClick = onLectureClick;
        this.searchKeyword = searchKeyword;

        // Maps the stored color to a background resource and a contrasting icon: the white icon on
        // green, and the black icon on pink and white. When nothing is stored, white is used.
        switch (context.getSharedPreferences("PatternPreferences", Context.MODE_PRIVATE).getInt("blackboard_color", Constants.COLOR_WHITE)) {

            case Constants.COLOR_GREEN:
                color = R.color.green;
                goToLectureImage = R.drawable.go_to_lecture_white;
                break;
            case Constants.COLOR_PINK:
                color = R.color.pink;
                goToLectureImage = R.drawable.go_to_lecture_black;
                break;
            case Constants.COLOR_WHITE:
                color = R.color.white;
                goToLectureImage = R.drawable.go_to_lecture_black;
                break;
        }

    }

    @Override
    public int getCount() {
        return objects.size();
    }

    public void setFont(int font) {
        this.font = font;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) convertView = mInflater.inflate(resource, null);
        final Sentences sentence = objects.get(position);

        ((TextView)convertView.findViewById(R.id.content)).setTextSize(font);
        convertView.setBackgroundColor(context.getResources().getColor(color));
        int textColor;
        // The text color follows the same rule: white only on the green background.
        if (color == R.color.green) {
            textColor = context.getResources().getColor(android.R.color.white);
        } else {
            textColor = context.getResources().getColor(android.R.color.black);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.content);
        // Rows are numbered from 1, so position 0 is shown with the prefix "1. ".
        String item  = (position + 1) + ". " + sentence.totalString();

        // The empty check also protects the loop below, where an empty keyword would match at the
        // same index forever without advancing. Only item is lower-cased, so the keyword must
        // already be lower case to match.
        if (!searchKeyword.equals("") && item.toLowerCase().contains(searchKeyword)) {
            Spannable s = new SpannableString(item);
            // add initial color
            s.setSpan(new ForegroundColorSpan(textColor), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            String lc = item.toLowerCase();
            int startIdx = lc.indexOf(searchKeyword, 0);
            while (startIdx>-1) {
                // add search keyword color
                s.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.main_color)), startIdx, startIdx + searchKeyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                startIdx = lc.indexOf(searchKeyword, startIdx+searchKeyword.length());
            }

            // On this path the colors come from the spans, which cover the whole text.
            textView.setText(s);
        } else {
            textView.setText(item);
            textView.setTextColor(textColor);
        }

        ImageButton lectureIcon = (ImageButton) convertView.findViewById(R.id.lcr_go_to_lecture);
        lectureIcon.setImageResource(goToLectureImage);
        // A new listener is attached on every bind, so a recycled button always reports the
        // sentence of its current row.
        lectureIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLectureClick.onLectureClick(sentence);
            }
        });

        return convertView;
    }

    public interface OnGoToLectureClick {
        public abstract void onLectureClick(Sentences item);
    }
}
