/*
 * Hosts the app's five tabs (Lecture, Repeat, Test, Control, Option), each showing the activity
 * that addTab registers for it. A layout listener hides the tab strip while the soft keyboard
 * covers much of the screen, and onResume applies the auto_lock preference to keep the screen on.
 */
package com.cyberix.pattern500alite;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.cyberix.pattern500alite.control.ControlChooseActivity;
import com.cyberix.pattern500alite.lecture.LectureChooseActivity;
import com.cyberix.pattern500alite.option.OptionActivity;
import com.cyberix.pattern500alite.repeat.RepeatChooseActivity;
import com.cyberix.pattern500alite.test.TestChooseActivity;

public class TabBarActivity extends TabActivity {	
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE) ;
		setContentView(R.layout.tab_bar);
		
		setTabs();

		final View view=findViewById(android.R.id.tabhost);
	    // Runs on every layout pass. The space below the visible frame is taken as the keyboard
	    // height, and the tabs hide when it exceeds 15% of the root height: for a 2000-pixel root
	    // with r.bottom at 1200, 800 > 300 hides them; at 1950, 50 shows them again.
	    view.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
				Rect r = new Rect();
				view.getWindowVisibleDisplayFrame(r);

				int screenHeight = view.getRootView().getHeight();
				int keypadHeight = screenHeight - r.bottom;

				if(keypadHeight > screenHeight * 0.15){
					findViewById(android.R.id.tabs).setVisibility(View.GONE);
				} else{
					findViewById(android.R.id.tabs).setVisibility(View.VISIBLE);
				}
			});

	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Read on every resume, so a changed auto_lock value takes effect the next time the
		// activity comes back; a missing key counts as on, and off clears the flag.
		SharedPreferences sf=getSharedPreferences("PatternPreferences",MODE_PRIVATE);
		boolean auto_lock = sf.getBoolean("auto_lock", true);
		if(auto_lock){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}else{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		}
	}
	
	private void setTabs()
	{
		addTab("Lecture", R.drawable.tab_lecture, LectureChooseActivity.class);
		addTab("Repeat", R.drawable.tab_repeat, RepeatChooseActivity.class);
		addTab("Test",R.drawable.tab_test, TestChooseActivity.class);
		addTab("Control", R.drawable.tab_control, ControlChooseActivity.class);
		addTab("Option", R.drawable.tab_option, OptionActivity.class);
	}
	
	/**
	 * Builds one tab: its tag is "tab" plus the label, its indicator is the tab_indicator layout
	 * filled with the label and icon, and its content is an intent for class c. The indicator is
	 * inflated against the tab widget for its layout parameters but not attached; tabHost.addTab
	 * attaches it.
	 */
	private void addTab(String labelId, int drawableId, Class<?> c)
	{
		final TabHost tabHost = getTabHost();		
		
		Intent intent = new Intent(this, c);
		TabHost.TabSpec spec = tabHost.newTabSpec("tab" + labelId);
		
		/*********** 탭위에 이미지 보여주기 **********/
		View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, getTabWidget(), false);
		TextView title = (TextView) tabIndicator.findViewById(R.id.title);
		title.setText(labelId);
		ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);
		icon.setImageResource(drawableId);
		spec.setIndicator(tabIndicator);
		/*********** 탭위에 이미지 보여주기 **********/
		
		spec.setContent(intent);
		tabHost.addTab(spec);
	}
}
