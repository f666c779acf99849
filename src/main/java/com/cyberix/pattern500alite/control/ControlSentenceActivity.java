/*
 * Shows the sentences of one lecture with their repeat counts and lets the user toggle each
 * sentence's selection. setupGUI reads the sentences and repeat counts once; each tap flips the
 * selected state through SelectedDBAdapter and asks the adapter to redraw, and the adapter
 * re-reads that state for every row.
 */
package com.cyberix.pattern500alite.control;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyberix.pattern500alite.R;
import com.cyberix.pattern500alite.db.RepeatDBAdapter;
import com.cyberix.pattern500alite.db.SelectedDBAdapter;
import com.cyberix.pattern500alite.db.SentencesDBAdapter;
import com.cyberix.pattern500alite.utils.Sentences;

import java.util.ArrayList;
import java.util.HashMap;

public class ControlSentenceActivity extends Activity{
	private ListView list;
	private ControlSentenceAdapter adapter;
	private SelectedDBAdapter sAdapter;
	private int lecture;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		
		setContentView(R.layout.control_sentence);

		// Falls back to lecture 1 when the intent carries no "lecture" extra.
		lecture=getIntent().getIntExtra("lecture", 1);
		((TextView)findViewById(R.id.top_bar)).setText("Lecture "+lecture);
		
		setupVariable();
		setupGUI();
	}
		
	private void setupVariable(){
		// Created here, but opened and closed around each tap in the click listener.
		sAdapter=new SelectedDBAdapter(this);
	}
	
	private void setupGUI(){
		list= (ListView) findViewById(R.id.control_sentence);

		ArrayList<HashMap<String,String>> sentences= new ArrayList<>();
		
		SentencesDBAdapter lAdapter = new SentencesDBAdapter(this);
		lAdapter.open();
		
		RepeatDBAdapter rAdapter = new RepeatDBAdapter(this);
		rAdapter.open();
		
		ArrayList<Sentences> arrayList = (ArrayList<Sentences>) lAdapter.sentencesFromLecture(lecture);		
		// Indexed in parallel with arrayList below, so it must hold at least one entry per
		// sentence.
		ArrayList<HashMap<String, Integer>> subsen = rAdapter.sentencesForLecture(lecture);	
		lAdapter.close();
		rAdapter.close();
		
		// Sentence numbers start at 1; row i takes the sentence and repeat count at index i - 1.
		for(int i = 1; i <= arrayList.size(); i++ ){
			HashMap<String,String> el = new HashMap<>();
			el.put("sentenceNum", ""+i);
			el.put("sentence", arrayList.get(i-1).sentence);
			el.put("repeatNum", ""+subsen.get(i-1).get("Repeat"));
			
			sentences.add(el);
		}
		
		adapter = new ControlSentenceAdapter(this, R.layout.control_sentence_row, sentences, lecture);
		list.setAdapter(adapter);
		list.setOnItemClickListener(listener);
		
		SharedPreferences sf=getSharedPreferences("PatternPreferences",MODE_PRIVATE);
		boolean auto_lock = sf.getBoolean("auto_lock", true);
		// Only adds the keep-screen-on flag; an off setting leaves any flag already set in place.
		if(auto_lock){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View v, int i, long l) {
			sAdapter.open();
			// List position i is sentence number i + 1, matching the 1-based sentenceNum that the
			// adapter uses.
			if(sAdapter.isSelected(lecture, i+1)){
				sAdapter.remove(lecture, i+1);
			}else{
				sAdapter.add(lecture, i+1);
			}
			sAdapter.close();
			
			// The rows read their selection icons from the database when they are drawn, so a
			// redraw is enough to show the toggle.
			adapter.notifyDataSetChanged();
		}
	};	
}
