/*
 * Lists every lecture with its repeat count, read from the lecture and repeat databases, below a
 * title row. Tapping the title opens ShowImageActivity, lectures 1 and 2 open
 * ControlSentenceActivity, and later lectures only show a paid-version notice. The list is rebuilt
 * in onRestart so that counts changed elsewhere appear on return.
 */
package com.cyberix.pattern500alite.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyberix.pattern500alite.R;
import com.cyberix.pattern500alite.db.RepeatDBAdapter;
import com.cyberix.pattern500alite.db.SentencesDBAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ControlChooseActivity extends Activity{
	private ListView list;
	private ControlChooseAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		
		setContentView(R.layout.control_choose);

		setupVariables();
		setupGUI();
	}
	
	@Override
	public void onRestart(){
		// A new adapter is built from fresh queries each time the activity comes back to the
		// front.
		setupGUI();
		adapter.notifyDataSetChanged();
		super.onRestart();
	}
	
	private void setupVariables(){
	}
	
	private void setupGUI(){ 
		list= (ListView) findViewById(R.id.control_choose);

		ArrayList<HashMap<String,String>> sentences_choose= new ArrayList<>();
		
		SentencesDBAdapter lAdapter = new SentencesDBAdapter(this);
		lAdapter.open();
		
		RepeatDBAdapter rAdapter = new RepeatDBAdapter(this);
		rAdapter.open();
		
		// Both databases are read up front and closed before any rows are built.
		List<Map<String, Object>> lectures = lAdapter.allLectures();		
		SparseIntArray repeat_list = rAdapter.lectures();		
		lAdapter.close();
		rAdapter.close();
		
		for(int i = 0 ; i < lectures.size(); i++ ){
			Map map_sen = lectures.get(i);
			
			HashMap<String,String> element=new HashMap<>();
			
			element.put("lectureNum", ""+map_sen.get("LectureNum"));
			element.put("sentence", map_sen.get("Name").toString());
			// SparseIntArray.get returns 0 for a lecture with no repeat record, so such rows show
			// 0.
			element.put("repeatNum",""+repeat_list.get((int)map_sen.get("LectureNum")));
			
			sentences_choose.add(element);
		}
		
		adapter = new ControlChooseAdapter(this, R.layout.control_row, sentences_choose);
		list.setAdapter(adapter);
		list.setOnItemClickListener(listener);
	}
	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			// Row 0 is the title added by ControlChooseAdapter, so row i is passed on directly as
			// lecture number i.
			if(i == 0){
				Intent intent = new Intent(ControlChooseActivity.this, ShowImageActivity.class);
				startActivity(intent);
			}else{
				int lecture_num = i;
		    	
		    	// Only rows 1 and 2 open; from row 3 on, a dialog says the paid version is
		    	// required.
		    	if(lecture_num < 3){
		    		Intent intent=new Intent(ControlChooseActivity.this, ControlSentenceActivity.class);
					intent.putExtra("lecture",lecture_num);
		    		startActivity(intent);
		    	}else{
		    		AlertDialog.Builder dlg=new AlertDialog.Builder(ControlChooseActivity.this);
		    		dlg.setMessage("3과 부터는 유료버전을 구입하셔야 합니다");
		            dlg.setPositiveButton("OK", null);
		            dlg.show();
		    	}
			}		
		}	
	};	
}
