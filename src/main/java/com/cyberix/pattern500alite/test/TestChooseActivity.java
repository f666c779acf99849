/*
 * Lets the user pick a lecture range on two number wheels, a sentence set and a playback speed,
 * then launches TestPlayActivity with these choices as the START, END, TYPE and SPEED extras. The
 * type and speed choices are two groups of segmented buttons whose look follows mType and mSpeed.
 * Every click first restyles the old buttons as unselected, then updates the field, then styles
 * the new buttons as selected. A shared scroll listener keeps the end wheel from settling before
 * the start wheel.
 */
package com.cyberix.pattern500alite.test;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.cyberix.pattern500alite.R;
import com.cyberix.pattern500alite.utils.Constants;
import com.mimerex.pickerview.OnWheelScrollListener;
import com.mimerex.pickerview.WheelView;
import com.mimerex.pickerview.adapters.NumericWheelAdapter;

public class TestChooseActivity extends Activity {
	
	// 0 = all sentences, 1 = selected only
	private int mType;
	// 0 = slow, 1 = normal, 2 = fast
	private int mSpeed;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.test_choose);
		
		// The defaults must be set before selectSegment runs, because it looks up buttons by the
		// current field values.
		mType = Constants.type_all;
		mSpeed = Constants.speed_normal;
		selectSegment();
		
		initPickerView();
	}
	
	/**
	 * Wheel positions are zero-based while the adapters show numbers from 1, so one is added;
	 * index 1 on either wheel sends lecture 2.
	 */
	public void startTest(View v) {
		Intent i = new Intent(this, TestPlayActivity.class);
		i.putExtra("START", ((WheelView)findViewById(R.id.start)).getCurrentItem()+1);
		i.putExtra("END", ((WheelView)findViewById(R.id.end)).getCurrentItem()+1);
		i.putExtra("TYPE", mType);
		i.putExtra("SPEED", mSpeed);
		startActivity(i);
	}
	
	public void onTypeSelected(View v) {
		// Unselect runs before the field changes, so it restyles the buttons that were highlighted
		// rather than the newly clicked one.
		unselectSegment();
		
		// A click from any other view leaves mType as it was, so the same button is styled as
		// selected again.
		switch(v.getId()) {
			case R.id.all:
				mType = Constants.type_all;
				break;
			case R.id.selected:
				mType = Constants.type_selected;
				break;
		}
		
		selectSegment();
	}
	
	public void onSpeedSelected(View v) {
		unselectSegment();
		
		switch(v.getId()) {
			case R.id.slow:
				mSpeed = Constants.speed_slow;
				break;
			case R.id.normal:
				mSpeed = Constants.speed_normal;
				break;
			case R.id.fast:
				mSpeed = Constants.speed_fast;
				break;
		}
		
		selectSegment();
	}
	
	/**
	 * Restores the unselected drawable and the default text colour on the one type button and the
	 * one speed button that match the current fields. The all button uses the left drawable, slow
	 * and normal use the center drawable, and selected and fast use the right drawable.
	 */
	private void unselectSegment() {
		TextView cur = null;
		int resource = 0;
		
		switch(mType) {
			case Constants.type_all:
				cur = (TextView)findViewById(R.id.all);
				resource = R.drawable.left_segment_unselected;
				break;
			case Constants.type_selected:
				cur = (TextView)findViewById(R.id.selected);
				resource = R.drawable.right_segment_unselected;
				break;
		}
		
		cur.setTextColor(getResources().getColor(R.color.default_top));
		cur.setBackgroundResource(resource);
		
		switch(mSpeed) {
			case Constants.speed_slow:
				cur = (TextView)findViewById(R.id.slow);
				resource = R.drawable.center_segment_unselected;
				break;
			case Constants.speed_normal:
				cur = (TextView)findViewById(R.id.normal);
				resource = R.drawable.center_segment_unselected;
				break;
			case Constants.speed_fast:
				cur = (TextView)findViewById(R.id.fast);
				resource = R.drawable.right_segment_unselected;
				break;
		}
		
		cur.setTextColor(getResources().getColor(R.color.default_top));
		cur.setBackgroundResource(resource);
	}
	
	/**
	 * Does the reverse of unselectSegment: it highlights the buttons for the current mType and
	 * mSpeed with the selected drawables and white text.
	 */
	private void selectSegment() {
		TextView cur = null;
		int resource = 0;
		
		switch(mType) {
			case Constants.type_all:
				cur = (TextView)findViewById(R.id.all);
				resource = R.drawable.left_segment_selected;
				break;
			case Constants.type_selected:
				cur = (TextView)findViewById(R.id.selected);
				resource = R.drawable.right_segment_selected;
				break;
		}
		
		cur.setTextColor(getResources().getColor(android.R.color.white));
		cur.setBackgroundResource(resource);
		
		switch(mSpeed) {
			case Constants.speed_slow:
				cur = (TextView)findViewById(R.id.slow);
				resource = R.drawable.center_segment_selected;
				break;
			case Constants.speed_normal:
				cur = (TextView)findViewById(R.id.normal);
				resource = R.drawable.center_segment_selected;
				break;
			case Constants.speed_fast:
				cur = (TextView)findViewById(R.id.fast);
				resource = R.drawable.right_segment_selected;
				break;
		}
		
		cur.setTextColor(getResources().getColor(android.R.color.white));
		cur.setBackgroundResource(resource);
	}
	
	/**
	 * Both wheels offer the values 1 and 2 and start on index 1, so both show 2 at first. They
	 * share one scroll listener, so a finished scroll on either wheel runs updateStatus.
	 */
	private void initPickerView() {
		WheelView startView = (WheelView) findViewById(R.id.start);
		startView.setViewAdapter(new NumericWheelAdapter(this, 1, 2));
		startView.setCurrentItem(1);
		startView.addScrollingListener(scrolledListener);
		
		WheelView endView = (WheelView) findViewById(R.id.end);
		endView.setViewAdapter(new NumericWheelAdapter(this, 1, 2));
		endView.setCurrentItem(1);
		endView.addScrollingListener(scrolledListener);
	}
	
	OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
		
		@Override
		public void onScrollingStarted(WheelView wheel) {			
		}
		
		@Override
		public void onScrollingFinished(WheelView wheel) {
			// Only the end of a scroll is handled, so the range is corrected once the wheel
			// settles rather than while it spins.
			updateStatus();
		}
		
	};
	
	// Keeps the end lecture from being before the start lecture
	private void updateStatus() {
		WheelView start = (WheelView)findViewById(R.id.start);
		WheelView end = (WheelView)findViewById(R.id.end);
		
		// Indices sort in the same order as the numbers shown. With start on 2 (index 1) and end
		// on 1 (index 0), end is animated to index 1.
		if (end.getCurrentItem() < start.getCurrentItem())
			end.setCurrentItem(start.getCurrentItem(), true);		
	}
}
