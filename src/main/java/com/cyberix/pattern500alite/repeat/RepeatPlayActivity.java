/*
 * Plays a list of sentences repeatedly through a bound RepeatPlayerService and shows the current
 * sentence, its Korean text and a marker for whether the user has selected it. onCreate reads the
 * choices from the intent and loads the sentences and the user's selections from two databases. It
 * then adds audio lengths to one map per sentence and binds the service with those maps. The
 * buttons do nothing until onServiceConnected sets player and gives it a reference to this
 * activity. Call-state changes, headset unplugging and the sleep_mode preference checked in
 * onPause and onResume all pause or resume that same player. gotCall and wasPlaying stop a call
 * from being handled like a normal screen change.
 */
package com.cyberix.pattern500alite.repeat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberix.pattern500alite.R;
import com.cyberix.pattern500alite.db.SelectedDBAdapter;
import com.cyberix.pattern500alite.db.SentencesDBAdapter;
import com.cyberix.pattern500alite.players.RepeatPlayer;
import com.cyberix.pattern500alite.players.RepeatPlayerService;
import com.cyberix.pattern500alite.utils.Constants;
import com.cyberix.pattern500alite.utils.MACRO;
import com.cyberix.pattern500alite.utils.Sentences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RepeatPlayActivity extends Activity {
	
	/** 0: all lectures, 1: selected sentences */
	private int mType;
	/** 0: slow, 1: normal, 2: fast */
	private int mSpeed;
	/** first and last lecture numbers of the range to play */
	private int mStart, mEnd;
	/**
	 * Repeat count passed on to the service; 12 if the intent has none.
	 */
	private int mRepeat;
	
	/** index of the current sentence in sentences */
	private int current;
	/** text font size. user can change. */
	private int font;
	
	/**
	 * Marker showing whether the current sentence is among selectedSentences; shown while playing
	 * and hidden on stop.
	 */
	ImageView selectedIv;
	
	/**
	 * Sentences being played; current and setCurrentSentence index into it.
	 */
	private ArrayList<Sentences> sentences;
	/**
	 * The user's selected lecture and sentence pairs within mStart to mEnd. It only decides the
	 * marker image and is reloaded after each toggle.
	 */
	private ArrayList<Map<String, Integer>> selectedSentences = new ArrayList<Map<String, Integer>>();
	
	private SharedPreferences pref;
	private RepeatPlayerService playerService;
	private RepeatPlayer player;
	
	/**
	 * gotCall makes the onPause/onResume around a call skip the sleep_mode handling, wasPlaying
	 * remembers whether to resume when the call ends, and first stops the onResume right after
	 * onCreate from resuming.
	 */
	private boolean gotCall, wasPlaying, first;
	private TelephonyManager tManager;
	private headPhoneUnplugged receiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.repeat_play);

		// Must be read before setupVariables, which loads the saved font size from it.
		pref = getSharedPreferences("PatternPreferences", MODE_PRIVATE);

		setupVariables();
		// Runs after setupVariables because it uses selectedIv and font, which that method sets.
		setupGUI();
	}
	
	public void play(View view) {
		// if the service is not bound, player is null
		if (player == null) {
			return;
		}
		// user pressed pause/play button => show selected button
		selectedIv.setVisibility(View.VISIBLE);
		ImageView iv = (ImageView)view;
		// When paused or stopped, playback starts, the button shows pause, the current sentence is
		// redrawn and the service is told to play; otherwise both are paused.
		if (!player.isPlaying()) {
			player.play();
			iv.setImageResource(R.drawable.pause_repeat);
			setCurrentSentence(current);
			playerService.play();
		} else {
			player.pause();
			iv.setImageResource(R.drawable.play_repeat);
			playerService.pause();
		}
	}
	
	public void stop(View view) {
		if (player == null) {
			return;
		}
		// Stop only acts while playing.
		if (!player.isPlaying()) {
			return;
		}
		// user pressed stop: hide selected button
		selectedIv.setVisibility(View.GONE);

		player.stop();
		// Playback restarts from the first sentence; setCurrentSentence(-1) shows the default text
		// and hides the marker.
		current = 0;
		ImageView iv = (ImageView)findViewById(R.id.repeat_play);
		iv.setImageResource(R.drawable.play_repeat);
		
		setCurrentSentence(-1);
	}
	
	public void prev(View view) {
		if (player == null) {
			return;
		}
		if (!player.isPlaying()) {
			return;
		}
		player.prev();
	}
	
	public void next(View view) {
		if (player == null) {
			return;
		}
		if (!player.isPlaying()) {
			return;
		}
		player.next();
	}
	
	public void setCurrentSentence(int pos) {
		// -1 means "nothing playing": the default text and the play icon are shown instead of a
		// sentence.
		if (pos == -1) {
			selectedIv.setVisibility(View.GONE);
			((TextView)findViewById(R.id.content)).setText(R.string.repeat_default);
			ImageView iv = (ImageView)findViewById(R.id.repeat_play);
			iv.setImageResource(R.drawable.play_repeat);
			return;
		}
		current = pos;
		TextView tv = (TextView)findViewById(R.id.content);
		Sentences s = sentences.get(pos);
		tv.setText(s.sentence);
		tv.append("\n\n");
		SpannableString ss = new SpannableString(s.korean);
	    // The Korean line is drawn at (font-2)/font of the main text size; with font 20 that is
	    // 18/20 = 0.9. Float.valueOf keeps the division from being integer division.
	    float sp = Float.valueOf(font-2)/font;
	    ss.setSpan(new RelativeSizeSpan(sp), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    tv.append(ss);
	    // check if this sentence is selected
	    selectedIv.setImageResource(R.drawable.ic_unselected);
	    // The marker starts as unselected and switches at the first selected entry with the same
	    // lecture and sentence numbers.
	    for (Map<String, Integer> map : selectedSentences) {
	    	if (map.get("Lecture") != s.lectureNum) continue;
	    	if (map.get("Sentence") != s.sentenceNum) continue;
	    	selectedIv.setImageResource(R.drawable.ic_selected);
	    	break;
	    }
	}
	
	private void setupVariables() {
		current = 0;

		Intent i = getIntent();
		mType = i.getIntExtra("TYPE", Constants.type_all);
		mSpeed = i.getIntExtra("SPEED", Constants.speed_normal);
		// The defaults apply only when an extra is missing.
		mStart = i.getIntExtra("START", MACRO.FIRST_LECTURE);
		mEnd = i.getIntExtra("END", MACRO.LAST_LECTURE);
		mRepeat = i.getIntExtra("REPEAT", 12);
		
		// get last text font size used in app
		font = pref.getInt("FONT_SIZE", MACRO.DEFAULT_FONT);
		
		selectedIv = (ImageView)findViewById(R.id.selected_imageview);

		SentencesDBAdapter db = new SentencesDBAdapter(this);
		SelectedDBAdapter selectedDb = new SelectedDBAdapter(this);
		db.open();
		selectedDb.open();
		
		ArrayList<Map<String, Integer>> selected;
		if (mType == Constants.type_all) {
			// all sentences from start to end
			sentences = (ArrayList<Sentences>) db.sentences(mStart, mEnd);
			selected = selectedDb.getSentences(mStart, mEnd);
			selectedSentences = selected;
			selected = new ArrayList<Map<String, Integer>>();
			// create list of all sentences from start to end
			for (int lIdx = mStart; lIdx <= mEnd; lIdx++) {
				int s = db.numberOfSentencesInLecture(lIdx);
				for (int sIdx = 0; sIdx < s; sIdx++) {
					Map<String, Integer> newMap = new HashMap<String, Integer>();
					newMap.put("Lecture", lIdx);
					newMap.put("Sentence", sIdx + 1);
					selected.add(newMap);
				}
			}
		} else {
			// only selected sentences
			selected = selectedDb.getSentences(mStart, mEnd);
			selectedSentences = selected;
			sentences = (ArrayList<Sentences>) db.sentencesFromArray(selected);
		}
		db.close();
		selectedDb.close();
		
		// if there are no sentences to show, alert user and return
		if (sentences.size() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			builder.setMessage(R.string.no_selected);
			builder.setCancelable(false);
			builder.show();
			return;
		}

		// put sound lengths to map from sentences
		for (Map<String,Integer> map : selected) {
			for (Sentences s : sentences) {
				if (s.lectureNum != map.get("Lecture")) continue;
				if (s.sentenceNum != map.get("Sentence")) continue;
				map.put("mLength", s.mLength);
				map.put("fLength", s.fLength);
				break;
			}
		}
		
		wasPlaying = false;
		gotCall = false;
		first = true;
		// Get the telephony manager
	    tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	    //Start listening for PhoneState changes
	    if (tManager != null) {
	    	tManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	    }
	    IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
	    receiver = new headPhoneUnplugged();
	    registerReceiver(receiver, filter);
	    
	    Intent intent = new Intent(this, RepeatPlayerService.class);
	    intent.putExtra("repeat", mRepeat);
	    intent.putExtra("speed", mSpeed);
	    // The list of HashMaps travels as a Serializable extra.
	    intent.putExtra("sentences", selected);
	    bindService(intent, connection, BIND_AUTO_CREATE);
	}
	
    /** Callbacks for service binding, passed to bindService() */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            playerService = ((RepeatPlayerService.RepeatPlayerBinder) service).getService();
            // The player gets a reference back to this activity, and player is set only here, so
            // the button handlers do nothing until binding completes.
            playerService.player.activity = RepeatPlayActivity.this;
            player = playerService.player;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            playerService = null;
        }
    };

	private void setupGUI() {
		// setup background color
		int bg = pref.getInt("blackboard_color", Constants.COLOR_WHITE);
		int resourceId = R.color.white;
		switch (bg) {
		case Constants.COLOR_WHITE:
			resourceId = R.color.white;
			break;
		case Constants.COLOR_GREEN:
			resourceId = R.color.green;
			selectedIv.setColorFilter(Color.WHITE);
			break;
		case Constants.COLOR_PINK:
			resourceId = R.color.pink;
			break;
		}
		findViewById(R.id.contentBackground).setBackgroundColor(getResources().getColor(resourceId));
		// setup contents
		((TextView)findViewById(R.id.content)).setTextSize(font);
		if (resourceId == R.color.green) {
			((TextView) findViewById(R.id.content)).setTextColor(getResources().getColor(android.R.color.white));
		} else {
			((TextView) findViewById(R.id.content)).setTextColor(getResources().getColor(android.R.color.black));
		}
		
		SharedPreferences sharedPref = getSharedPreferences("PatternPreferences", MODE_PRIVATE);
		// whether to keep the screen on while learning
		boolean autoLock = sharedPref.getBoolean("auto_lock", true);
		if (autoLock) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
    
	@Override
	public void onDestroy() {
		// The player is stopped only if it is playing.
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
				player = null;
			}
		}
		// Without sentences none of these was set up.
		if (tManager != null) {
			tManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		// Unbinds only if the connection callback ran, since playerService is set there.
		if (playerService != null) {
			unbindService(connection);
		}
		super.onDestroy();
	}
	
	@Override
	protected void onPause() { // 화면 사라질 떄
		super.onPause();
		// When a call caused the pause, the call handler has already paused playback, so nothing
		// more is done here.
		if (gotCall)
			return;
		boolean keepAlive = pref.getBoolean("sleep_mode", true);
		// With sleep_mode off, leaving the screen pauses playback; with the default of true,
		// playback continues in the background.
		if (!keepAlive) {
			ImageView iv = (ImageView)findViewById(R.id.repeat_play);
			iv.setImageResource(R.drawable.play_repeat);
			if (player != null) {
				if (player.isPlaying()) {
					player.pause();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The onResume that follows a call only clears gotCall; whether to resume is left to the
		// IDLE branch of the call listener.
		if (gotCall) {
			gotCall = false;
			return;
		}
		
		boolean keepAlive = pref.getBoolean("sleep_mode", true);
		if (!keepAlive) {
			// Auto-resume is skipped on the onResume right after onCreate, which is why first is
			// cleared afterward in every case.
			if (!first) {
				first = false;
				ImageView iv = (ImageView)findViewById(R.id.repeat_play);
				iv.setImageResource(R.drawable.pause_repeat);
				if (player != null) {
					if (!player.isPlaying()) {
						player.play();
					}
				}
			}
		}
		first = false;
	}
	
	/** IF call state changes to ring or off-hook, pause music.
	 * if call state goes idle again, resume music. */
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);

			// Ringing: remember whether playback was running, pause it and set gotCall; nothing
			// happens while the service is unbound.
			if (state == TelephonyManager.CALL_STATE_RINGING) { // 전화 올 떄
				// phone rings : if player is playing, pause and resume after call

				wasPlaying = false;

				if (player != null) {
					wasPlaying = player.isPlaying();

					if (wasPlaying) {
						player.pause();
					}
					
					ImageView iv = (ImageView)findViewById(R.id.repeat_play);
					iv.setImageResource(R.drawable.play_repeat);
					gotCall = true;
				}
			} else if (state == TelephonyManager.CALL_STATE_IDLE) { // exit call state
				// phone hangs up : if player was previously playing, resume
				if (wasPlaying) {
					player.play();
					ImageView iv = (ImageView)findViewById(R.id.repeat_play);
					iv.setImageResource(R.drawable.pause_repeat);
				}
				wasPlaying = false;
			} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) { // 전화 걸 떄
				// phone off-hook : if player is playing, pause and resume after call; a call
				// answered after ringing keeps what ringing saw

				if (player != null) {
					// The OR keeps what ringing recorded. For example, ringing while playing sets
					// wasPlaying to true and pauses; when the call is answered, isPlaying is false
					// but wasPlaying stays true, so IDLE resumes.
					wasPlaying = wasPlaying || player.isPlaying();

					if (wasPlaying) {
						player.pause();
					}
					ImageView iv = (ImageView)findViewById(R.id.repeat_play);
					iv.setImageResource(R.drawable.play_repeat);
					gotCall = true;
				}
			}
		}
	};
	
	/**
	 * Pause playback when the headset is unplugged.
	 */
	class headPhoneUnplugged extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unplugging the headset pauses playback; the button shows play even if no player is
			// bound yet.
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
				ImageView iv = (ImageView)findViewById(R.id.repeat_play);
				iv.setImageResource(R.drawable.play_repeat);
				if (player != null) {
					if (player.isPlaying()) {
						player.pause();
					}
				}
			}
		}
	}
	
	public void onFontSizeChange(View view) {
		switch (view.getId()) {
		case R.id.small:
			// The font is held within FONT_MIN to FONT_MAX, one step per press.
			if (font > MACRO.FONT_MIN) {
				font--;
			}
			break;
		case R.id.large:
			if (font < MACRO.FONT_MAX) {
				font++;
			}
			break;
		}
		((TextView)findViewById(R.id.content)).setTextSize(font);
		// save font size
		SharedPreferences.Editor editor = getSharedPreferences("PatternPreferences", MODE_PRIVATE).edit();
		editor.putInt("FONT_SIZE", font);
		editor.commit();
	}
	
	public void onSelectedClick(View view) {
		// Acts on the sentence at current and flips whether it is stored as selected. The playlist
		// itself is unchanged.
		Sentences s = sentences.get(current);
		boolean selected = false;
		for (Map<String, Integer> map : selectedSentences) {
			if (map.get("Lecture") != s.lectureNum) continue;
			if (map.get("Sentence") != s.sentenceNum) continue;
			selected = true;
			break;
		}
		SelectedDBAdapter db = new SelectedDBAdapter(this);
		db.open();
		if (selected) {
			db.remove(s.lectureNum, s.sentenceNum);
			selectedIv.setImageResource(R.drawable.ic_unselected);
		} else {
			db.add(s.lectureNum, s.sentenceNum);
			selectedIv.setImageResource(R.drawable.ic_selected);
		}
		// Reloaded from the database so that later setCurrentSentence calls show the new state.
		selectedSentences = db.getSentences(mStart, mEnd);
		db.close();
	}
}
