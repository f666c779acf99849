/*
 * Draws each sentence row of a lecture and sets its selected or unselected icon by asking
 * SelectedDBAdapter about that lecture and sentence number. The selection state is not cached, so
 * a notifyDataSetChanged after a toggle is what updates the icons.
 */
package com.cyberix.pattern500alite.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberix.pattern500alite.R;
import com.cyberix.pattern500alite.db.SelectedDBAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class ControlSentenceAdapter extends ArrayAdapter<HashMap<String, String>>{
	
    private LayoutInflater mInflater;
    private ArrayList<HashMap<String, String>> sentences;
    private Context context;
    private int lecture;
    private SelectedDBAdapter sAdapter;
	    
    public ControlSentenceAdapter(Context c, int resource,
    		ArrayList<HashMap<String, String>> sentences, int lecture){
        super(c, resource, sentences);
        mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.context = c;
        this.resource = resource;
        this.sentences = sentences;
        this.lecture = lecture;
        this.sAdapter= new SelectedDBAdapter(c);
    }
    
    private int resource;
    
    public int getCount() {
        return sentences.size();
    }
    
    public View getView(int position, View v, ViewGroup parent) {
    	// Recycled rows are reused, and resetView clears their old text before the new values are
    	// set.
    	if(v == null)
        	v = mInflater.inflate(resource, null);
        	
    	resetView(v);
    	
        HashMap<String, String> sentence = sentences.get(position);
    	((TextView) v.findViewById(R.id.control_number)).setText(sentence.get("sentenceNum"));
    	((TextView) v.findViewById(R.id.control_sentence)).setText(sentence.get("sentence"));
    	((TextView) v.findViewById(R.id.control_repeat)).setText(sentence.get("repeatNum"));
    	
    	// The database is opened and closed for each row drawn, so nothing stays open between
    	// calls.
    	this.sAdapter.open();
    	// sentenceNum holds the 1-based number as a string and is parsed back to an int for the
    	// lookup.
    	if(this.sAdapter.isSelected(lecture,Integer.parseInt(sentence.get("sentenceNum") ))){
        	((ImageView) v.findViewById(R.id.selected_button)).setImageResource(R.drawable.selected);
        }else{
        	((ImageView) v.findViewById(R.id.selected_button)).setImageResource(R.drawable.unselected);
        }
    	this.sAdapter.close();
    	
        return v;
    }
    
    private void resetView(View v){
    	((TextView) v.findViewById(R.id.control_number)).setText("");
    	((TextView) v.findViewById(R.id.control_sentence)).setText("");
    	((TextView) v.findViewById(R.id.control_repeat)).setText("");
    }
}
