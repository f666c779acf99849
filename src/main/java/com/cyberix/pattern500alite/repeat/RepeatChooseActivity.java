/*
 * Lets the user choose what to repeat (all sentences or only selected ones), a speed, a start and
 * end number and a repeat count, then opens RepeatPlayActivity with these as intent extras. The
 * type and speed choices live in two fields, and the buttons are restyled around each change.
 * unselectSegment runs while the fields still hold the old values, the field is updated, then
 * selectSegment styles the new choice. The start and end wheels share one scroll listener that
 * moves end up to start whenever it ends behind it. Wheel positions are zero-based, so one is
 * added to each when the intent is built.
 */
package com.cyberix.pattern500alite.repeat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.cyberix.pattern500alite.R;
import com.cyberix.pattern500alite.utils.Constants;
import com.cyberix.pattern500alite.utils.MACRO;
import com.mimerex.pickerview.OnWheelScrollListener;
import com.mimerex.pickerview.WheelView;
import com.mimerex.pickerview.adapters.NumericWheelAdapter;

public class RepeatChooseActivity extends Activity {
	
	/** 0: all, 1: selected sentences */
	private int mType;
	/** 0: slow, 1: normal, 2: fast */
	private int mSpeed;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.repeat_choose);
		
		mType = Constants.type_all;
		mSpeed = Constants.speed_normal;
		// Both fields are set first because selectSegment picks which buttons to highlight from
		// their current values.
		selectSegment();
		initPickerView();
	}
	
	public void startRepeat(View view) {
		Intent i = new Intent(this, RepeatPlayActivity.class);
		// getCurrentItem returns a zero-based position, so adding 1 turns it into the shown
		// number; for example, position 1 is sent as 2.
		i.putExtra("START", ((WheelView)findViewById(R.id.start)).getCurrentItem() + 1);
		i.putExtra("END" , ((WheelView)findViewById(R.id.end)).getCurrentItem() + 1);
		i.putExtra("REPEAT", (((WheelView)findViewById(R.id.repeat_num)).getCurrentItem() + 1));
		i.putExtra("TYPE", mType);
		i.putExtra("SPEED", mSpeed);
		startActivity(i);
	}

	public void onTypeSelected(View view) {
		// Must run before the field changes, since it finds the button to restyle from the old
		// value; an id not matched below leaves the field as it was.
		unselectSegment();
		switch(view.getId()) {
		case R.id.all:
			mType = Constants.type_all;
			break;
		case R.id.selected:
			mType = Constants.type_selected;
			break;
		}
		selectSegment();
	}
	
	public void onSpeedSelected(View view) {
		unselectSegment();
		switch(view.getId()) {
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
	 * Resets the type button and the speed button named by the current fields to the default text
	 * colour and an unselected drawable. All uses the left shape, selected and fast use the right
	 * shape, and slow and normal use the center shape.
	 */
	private void unselectSegment() {
		TextView tv = null;
		int bgResource = 0;
		switch(mType) {
		case Constants.type_all:
			tv = (TextView)findViewById(R.id.all);
			bgResource = R.drawable.left_segment_unselected;
			break;
		case Constants.type_selected:
			tv = (TextView)findViewById(R.id.selected);
			bgResource = R.drawable.right_segment_unselected;
			break;
		}
		tv.setTextColor(getResources().getColor(R.color.default_top));
		tv.setBackgroundResource(bgResource);
		switch(mSpeed) {
		case Constants.speed_slow:
			tv = (TextView)findViewById(R.id.slow);
			bgResource = R.drawable.center_segment_unselected;
			break;
		case Constants.speed_normal:
			tv = (TextView)findViewById(R.id.normal);
			bgResource = R.drawable.center_segment_unselected;
			break;
		case Constants.speed_fast:
			tv = (TextView)findViewById(R.id.fast);
			bgResource = R.drawable.right_segment_unselected;
			break;
		}
		tv.setTextColor(getResources().getColor(R.color.default_top));
		tv.setBackgroundResource(bgResource);
	}

	/**
	 * Mirror of unselectSegment: the same buttons get white text and the selected form of the same
	 * shapes.
	 */
	private void selectSegment() {
		TextView tv = null;
		int bgResource = 0;
		switch(mType) {
		case Constants.type_all:
			tv = (TextView)findViewById(R.id.all);
			bgResource = R.drawable.left_segment_selected;
			break;
		case Constants.type_selected:
			tv = (TextView)findViewById(R.id.selected);
			bgResource = R.drawable.right_segment_selected;
			break;
		}
		tv.setTextColor(getResources().getColor(android.R.color.white));
		tv.setBackgroundResource(bgResource);
		switch(mSpeed) {
		case Constants.speed_slow:
			tv = (TextView)findViewById(R.id.slow);
			bgResource = R.drawable.center_segment_selected;
			break;
		case Constants.speed_normal:
			tv = (TextView)findViewById(R.id.normal);
			bgResource = R.drawable.center_segment_selected;
			break;
		case Constants.speed_fast:
			tv = (TextView)findViewById(R.id.fast);
			bgResource = R.drawable.right_segment_selected;
			break;
		}
		tv.setTextColor(getResources().getColor(android.R.color.white));
		tv.setBackgroundResource(bgResource);
	}

	private void initPickerView() {
		WheelView wv = (WheelView)findViewById(R.id.start);
		wv.setViewAdapter(new NumericWheelAdapter(this, 1, 2));
		// Position 1 is the second entry, so both wheels start at the end of their range and
		// startRepeat sends 2 for each.
		wv.setCurrentItem(1);
		wv.addScrollingListener(scrolledListener);
		
		wv = (WheelView)findViewById(R.id.end);
		wv.setViewAdapter(new NumericWheelAdapter(this, 1, 2));
		wv.setCurrentItem(1);
		// Only the start and end wheels get the listener, because only their order is enforced.
		wv.addScrollingListener(scrolledListener);
		
		wv = (WheelView)findViewById(R.id.repeat_num);
		wv.setViewAdapter(new NumericWheelAdapter(this, 1, MACRO.MAX_REPEAT));
		// Position 11 becomes a repeat count of 12 after the +1 in startRepeat.
		wv.setCurrentItem(11);
	}
	
	OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
		@Override public void onScrollingStarted(WheelView wheel) {}
		@Override public void onScrollingFinished(WheelView wheel) {
			updateStatus();
		}
	};

	/**
	 * Runs once a scroll has settled. If start is at position 1 and end at 0, end is animated to
	 * 1; start is never moved.
	 */
	private void updateStatus() {
		WheelView start = (WheelView)findViewById(R.id.start);
		WheelView end = (WheelView)findViewById(R.id.end);
		if (end.getCurrentItem() < start.getCurrentItem()) {
            end.setCurrentItem(start.getCurrentItem(), true);
        }
	}
}
