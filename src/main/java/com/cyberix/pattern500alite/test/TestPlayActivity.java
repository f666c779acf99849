/*
 * Plays a test over a sentence list built from the sentence and selection databases for the
 * lecture range, type and speed in the launching intent, and hands that list to a TestPlayer.
 * setEnglish, setKorean and setDefaultText update the shown text, the play button and the
 * selection mark. The flags wasPlaying, gotCall and first link phone-call handling to onPause and
 * onResume, so a pause caused by a call is undone by the call listener rather than by the
 * lifecycle. Unplugging headphones also pauses playback. Tapping the mark toggles the current
 * sentence in the selection database and reloads selectedSentences.
 */
package com.cyberix.pattern500alite.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberix.pattern500alite.R;
import com.cyberix.pattern500alite.db.SelectedDBAdapter;
import com.cyberix.pattern500alite.db.SentencesDBAdapter;
import com.cyberix.pattern500alite.players.TestPlayer;
import com.cyberix.pattern500alite.utils.Constants;
import com.cyberix.pattern500alite.utils.MACRO;
import com.cyberix.pattern500alite.utils.Sentences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TestPlayActivity extends Activity {
	private TestPlayer player;
	private TelephonyManager tManager;
	/**
	 * Registered in setupVariables and unregistered in onDestroy.
	 */
	private headPhoneUnplugged receiver;
	private SharedPreferences pref;
	/**
	 * Content text size, loaded from the FONT_SIZE preference and kept within
	 * MACRO.FONT_MIN..FONT_MAX by onFontSizeChange.
	 */
	private int font;

	// For Auto-Pause on call
	private boolean wasPlaying = false;
	/**
	 * Set when a call pauses playback. onPause then skips its own pausing, and the next onResume
	 * clears the flag without resuming, which leaves resuming to the IDLE state.
	 */
	private boolean gotCall = false;
	/**
	 * Stays true until the first onResume, so playback is auto-resumed only on later resumes.
	 */
	private boolean first = true;
	
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			// Records whether audio was playing before pausing it, so that the IDLE state resumes
			// only in that case.
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				wasPlaying = false;
				if (player != null) {
					wasPlaying = player.isPlaying();
					if (wasPlaying) player.pause();
					((ImageView)findViewById(R.id.test_play)).setImageResource(R.drawable.test_play);
					gotCall = true;
				}
			} else if (state == TelephonyManager.CALL_STATE_IDLE) {
				// wasPlaying becomes true only while player is non-null. It is cleared afterwards
				// so that a later IDLE does not resume playback again.
				if (wasPlaying) {
					player.play();
					((ImageView)findViewById(R.id.test_play)).setImageResource(R.drawable.test_pause);
				}
				wasPlaying = false;
			} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				// A call answered after ringing keeps what ringing saw.
				if (player != null) {
					// The OR keeps a true value from the ringing state, even though playback was
					// already paused by then.
					wasPlaying = wasPlaying || player.isPlaying();
					if (wasPlaying) player.pause();
					((ImageView)findViewById(R.id.test_play)).setImageResource(R.drawable.test_play);
					gotCall = true;
				}
			}
		}
	};

	private int mType;
	private int mSpeed, mRepeat;
	private int mStart, mEnd;

	/**
	 * Each map holds a "Lecture" number and a 1-based "Sentence" number for a sentence the user
	 * marked, limited to mStart..mEnd.
	 */
	private ArrayList<Map<String, Integer>> selectedSentences = new ArrayList<Map<String, Integer>>();


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.test_play);

		pref = getSharedPreferences("PatternPreferences", Context.MODE_PRIVATE);

		// setupVariables assigns selectedIv, which setupGUI uses, so this order must stay.
		setupVariables();
		setupGUI();
	}



	/**
	 * Shows the selection mark and starts the player only if it is not already playing.
	 */
	public void start(View v) {
		((ImageView)findViewById(R.id.selected_imageview)).setVisibility(View.VISIBLE);
		if (!player.isPlaying()) {
			player.start();
		}
	}

	/**
	 * Toggles playback and swaps the button image to the action the next tap will take. The button
	 * is also re-enabled at full opacity.
	 */
	public void pause(View v) {
		if (!player.isPlaying()) {
			player.play();
			ImageView iv = (ImageView)v;
			iv.setImageResource(R.drawable.test_pause);
			iv.setAlpha(255);
			iv.setClickable(true);
		} else {
			player.pause();
			ImageView iv = (ImageView)v;
			iv.setImageResource(R.drawable.test_play);
			iv.setAlpha(255);
			iv.setClickable(true);
		}
	}

	protected void onPause() {
		super.onPause();
		// When a call has already paused playback, the call listener owns resuming, so nothing is
		// done here.
		if (gotCall) return;

		((ImageView)findViewById(R.id.test_play)).setImageResource(R.drawable.test_play);

		if (player != null) if (player.isPlaying()) player.pause();
	}

	protected void onResume() {
		super.onResume();

		// The first resume after a call-caused pause only clears the flag; the IDLE callback
		// decides whether to play.
		if(gotCall){
			gotCall = false;
			return;
		}

		// Skipped on the resume that follows onCreate. On every later resume the pause image is
		// shown and playback resumes, whether or not it was playing before onPause.
		if(!first){
			first = false;
			((ImageView)findViewById(R.id.test_play)).setImageResource(R.drawable.test_pause);
			if (player != null) if (!player.isPlaying()) player.play();
		}

		first = false;
	}

	public void end(View v) {
		((ImageView)findViewById(R.id.selected_imageview)).setVisibility(View.GONE);
		// end is called only while the player is playing.
		if (player.isPlaying()) player.end();
	}

	/**
	 * Hides the selection mark, shows the default test text, and dims the play button to alpha 100
	 * while disabling it.
	 */
	public void setDefaultText() {
		((ImageView)findViewById(R.id.selected_imageview)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.content)).setText(R.string.test_default);
		((ImageView)findViewById(R.id.test_play)).setAlpha(100);
		((ImageView)findViewById(R.id.test_play)).setClickable(false);
	}

	Sentences current;

	/**
	 * Stores the sentence as current so that onSelectedClick can act on it, and re-enables the
	 * play button.
	 */
	public void setEnglish(Sentences s) {
		current = s;
		((TextView)findViewById(R.id.content)).setText(s.sentence);
		((ImageView)findViewById(R.id.test_play)).setAlpha(255);
		((ImageView)findViewById(R.id.test_play)).setClickable(true);
	}

	public void setKorean(Sentences s) {
		current = s;
		// A null sentence still clears current and shows the default text, but leaves the button
		// state and the selection mark as they were.
		if (s == null) {
			((TextView)findViewById(R.id.content)).setText(R.string.test_default);
			return;
		}

		((TextView)findViewById(R.id.content)).setText(s.korean);
		((ImageView)findViewById(R.id.test_play)).setAlpha(255);
		((ImageView)findViewById(R.id.test_play)).setClickable(true);

		((ImageView)findViewById(R.id.selected_imageview)).setImageResource(R.drawable.ic_unselected);
		// The mark shows selected when both the lecture and the sentence number match an entry in
		// selectedSentences; for example, lecture 3 sentence 7 matches only a map holding 3 and 7.
		for (Map<String, Integer> m : selectedSentences) {
			if (m.get("Lecture") == s.lectureNum && m.get("Sentence") == s.sentenceNum) {
				((ImageView)findViewById(R.id.selected_imageview)).setImageResource(R.drawable.ic_selected);
				break;
			}
		}
	}

	private void setupVariables() {
		font = pref.getInt("FONT_SIZE", MACRO.DEFAULT_FONT);

		// Each extra has a default, so the activity still starts without them; REPEAT defaults to
		// 12.
		mType = getIntent().getIntExtra("TYPE", Constants.type_all);
		mSpeed = getIntent().getIntExtra("SPEED", Constants.speed_normal);
		mStart = getIntent().getIntExtra("START", MACRO.FIRST_LECTURE);
		mEnd = getIntent().getIntExtra("END", MACRO.LAST_LECTURE);
		mRepeat = getIntent().getIntExtra("REPEAT", 12);
		
		selectedIv = (ImageView) findViewById(R.id.selected_imageview);

		SentencesDBAdapter sentencesDB = new SentencesDBAdapter(this);
		SelectedDBAdapter selectedDB = new SelectedDBAdapter(this);
		sentencesDB.open();
		selectedDB.open();

		ArrayList<Sentences> arr;
		// The all type loads every sentence in the range and still loads the selections so the
		// mark can be shown. The other type loads only the sentences the user selected within the
		// range.
		if (mType == Constants.type_all) {
			arr = (ArrayList<Sentences>) sentencesDB.sentences(mStart, mEnd);
			selectedSentences = selectedDB.getSentences(mStart, mEnd);
			
			ArrayList<Map<String, Integer>> sentences = new ArrayList<Map<String, Integer>>();
			// Builds one map per sentence, numbering sentences from 1 within each lecture. For
			// lectures 1 to 2 holding 3 and 2 sentences, this yields (1,1), (1,2), (1,3), (2,1),
			// (2,2).
			for (int i = mStart; i <= mEnd; i++) {
				int num = sentencesDB.numberOfSentencesInLecture(i);
				for (int j = 0; j < num; j++) {
					Map<String, Integer> map = new HashMap<String, Integer>();
					map.put("Lecture", i);
					map.put("Sentence", j+1);
					sentences.add(map);
				}
			}
		} else {
			selectedSentences = selectedDB.getSentences(mStart, mEnd);
			arr = (ArrayList<Sentences>)sentencesDB.sentencesFromArray(selectedSentences);
		}

		// Both adapters are closed once the lists are read; onSelectedClick opens its own adapter.
		sentencesDB.close();
		selectedDB.close();
		
		// With nothing to play, no player is created, and a non-cancelable alert is shown whose OK
		// button finishes the activity.
		if (arr.size() == 0) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
	
			alert.setMessage(R.string.no_selected);
			alert.setCancelable(false);
			alert.show();
		} else {
			player = new TestPlayer(arr, this, mSpeed);
		}

		wasPlaying = false;
		gotCall = false;
		first = true;

		tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (tManager != null) {
			tManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}

		// ACTION_AUDIO_BECOMING_NOISY is broadcast when audio is about to switch back to the
		// speaker, for example when headphones are unplugged.
		IntentFilter filter=new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY); 

		receiver=new headPhoneUnplugged();  
		registerReceiver(receiver, filter); // Register receiver for the above notification
	}

	ImageView selectedIv;
	private void setupGUI() {		
		// Any value other than green or pink falls back to white. Green also tints the selection
		// mark white, and further down switches the text to white.
		int i = pref.getInt("blackboard_color", Constants.COLOR_WHITE);
		int color = R.color.white;

		switch(i) {
			case Constants.COLOR_GREEN:
				color = R.color.green;
				selectedIv.setColorFilter(Color.WHITE);
				break;
			case Constants.COLOR_PINK:
				color = R.color.pink;
				break;
		}

		findViewById(R.id.contentBackground).setBackgroundColor(getResources().getColor(color));
		((TextView)findViewById(R.id.content)).setTextSize(font);

		if (color == R.color.green) ((TextView)findViewById(R.id.content)).setTextColor(getResources().getColor(android.R.color.white));
		else ((TextView)findViewById(R.id.content)).setTextColor(getResources().getColor(android.R.color.black));

		((ImageView)findViewById(R.id.test_play)).setAlpha(100);
		((ImageView)findViewById(R.id.test_play)).setClickable(false);
		
		// Keeps the screen on unless auto_lock has been set to false; the preference defaults to
		// true.
		if (getSharedPreferences("PatternPreferences", Context.MODE_PRIVATE).getBoolean("auto_lock", true))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * The player is ended and cleared only if it is still playing. The phone listener, when a
	 * TelephonyManager was found, and the headphone receiver registered in setupVariables are
	 * released here.
	 */
	public void onDestroy() {
		if (player != null)
			if (player.isPlaying()) {
				player.end();
				player = null;
			}
		if (tManager != null) tManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		unregisterReceiver(receiver);
			
		super.onDestroy();
	}

	class headPhoneUnplugged extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Shows the play image and pauses any playback when audio becomes noisy.
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
				((ImageView)findViewById(R.id.test_play)).setImageResource(R.drawable.test_play);
				if (player != null)
					if (player.isPlaying()) player.pause();
			} 
		}

	}

	public void onFontSizeChange(View v) {
		// Each tap changes the size by one, stopping at FONT_MAX or FONT_MIN. The new size is
		// applied and saved to FONT_SIZE for the next test.
		switch(v.getId()) {
		case R.id.large:
			if (font < MACRO.FONT_MAX) font++; break;
		case R.id.small:
			if (font > MACRO.FONT_MIN) font--; break;
		}

		((TextView)findViewById(R.id.content)).setTextSize(font);
		SharedPreferences.Editor editor = getSharedPreferences("PatternPreferences", Context.MODE_PRIVATE).edit();
		editor.putInt("FONT_SIZE", font);
		editor.commit();
	}
	
	/**
	 * Toggles the selection of the sentence in current. If it is already in selectedSentences, it
	 * is removed from the database; otherwise it is added. The mark image is then updated to
	 * match.
	 */
	public void onSelectedClick(View v) {
		boolean add = true;
		
		for (Map<String, Integer> m : selectedSentences) {
			if (m.get("Lecture") == current.lectureNum && m.get("Sentence") == current.sentenceNum) {
				add = false;
				break;
			}
		}
		
		SelectedDBAdapter db = new SelectedDBAdapter(this);
		db.open();
		
		if (!add) {
			db.remove(current.lectureNum, current.sentenceNum);
			((ImageView)findViewById(R.id.selected_imageview)).setImageResource(R.drawable.ic_unselected);
		} else {
			db.add(current.lectureNum, current.sentenceNum);
			((ImageView)findViewById(R.id.selected_imageview)).setImageResource(R.drawable.ic_selected);
		}

		// The list is reloaded from the database rather than edited in place, so it stays limited
		// to mStart..mEnd.
		selectedSentences = db.getSentences(mStart, mEnd);
		db.close();
	}
}
