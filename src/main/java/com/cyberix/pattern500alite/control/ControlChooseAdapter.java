/*
 * Adapter for the lecture list: position 0 is a title row, and positions 1 to n show the lecture
 * maps built by ControlChooseActivity, shifted by one. Rows at position 3 and above are drawn
 * dimmed to mark them as locked, matching the click handling that refuses those lectures.
 */
package com.cyberix.pattern500alite.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyberix.pattern500alite.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ControlChooseAdapter extends ArrayAdapter<HashMap<String, String>>{

    private LayoutInflater mInflater;

    /**
     * The same list that is passed to the superclass; getCount and getView read it directly.
     */
    private List<HashMap<String, String>> sentences;
    private Context context;
    private int resource;

    public ControlChooseAdapter(Context c, int resource,
    		ArrayList<HashMap<String, String>> sentences) {
        super(c, resource, sentences);
        mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.context = c;
        this.resource = resource;
        this.sentences = sentences;
    }
    
    /**
     * One more than the data size because of the title row; three lectures give a count of 4.
     */
    public int getCount() {
    	//아이템들 리스트 + 타이틀 한개
        return sentences.size()+1;
    }
    
    public HashMap<String, String> getSentence(int position){
    	return sentences.get(position);
    }

    /**
     * convertView is ignored, and every call inflates a new row: title_only for position 0, whose
     * root is itself the TextView, and the row resource otherwise. Position p reads entry p - 1,
     * so position 1 shows the first lecture.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View v ;

        if(position == 0){
        	v = mInflater.inflate(R.layout.title_only, null);
        	
        	TextView tv = (TextView)v;
        	tv.setText("How to Use Control");
        	
        }else{
        	v = mInflater.inflate(resource, null);
        	// Clears the three text fields before they are filled from the map.
        	resetView(v);
        	HashMap<String, String> sentence = sentences.get(position - 1);
            
        	((TextView) v.findViewById(R.id.control_number)).setText(sentence.get("lectureNum"));
        	((TextView) v.findViewById(R.id.control_sentence)).setText(sentence.get("sentence"));
        	((TextView) v.findViewById(R.id.control_repeat)).setText(sentence.get("repeatNum"));
        	
        	// Positions 3 and up (lecture 3 and later) are dimmed as locked. Both branches set
        	// alpha and colour explicitly, and the dimmed row's background is mutated first,
        	// because getBackground shares its drawable state between rows.
        	if(position >2){
        		v.getBackground().mutate().setAlpha(30);
        		((TextView) v.findViewById(R.id.control_number)).setTextColor(context.getResources().getColor(android.R.color.darker_gray));
            	((TextView) v.findViewById(R.id.control_sentence)).setTextColor(context.getResources().getColor(android.R.color.darker_gray));
            	((TextView) v.findViewById(R.id.control_repeat)).setTextColor(context.getResources().getColor(android.R.color.darker_gray));
        	}else{
        		v.getBackground().setAlpha(255);
        		((TextView) v.findViewById(R.id.control_number)).setTextColor(context.getResources().getColor(android.R.color.black));
            	((TextView) v.findViewById(R.id.control_sentence)).setTextColor(context.getResources().getColor(android.R.color.black));
            	((TextView) v.findViewById(R.id.control_repeat)).setTextColor(context.getResources().getColor(android.R.color.black));
        	}
        }        
        
        return v;
    }
    
    private void resetView(View v){
    	((TextView) v.findViewById(R.id.control_number)).setText("");
    	((TextView) v.findViewById(R.id.control_sentence)).setText("");
    	((TextView) v.findViewById(R.id.control_repeat)).setText("");
    }
}
