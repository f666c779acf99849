/*
 * Plays a list of sentences, each a set number of times with a silent gap after every play, and
 * counts each play per sentence in the database. reset loads the current sentence's raw clip into
 * a new ExoPlayer, attaches it to the RepeatPlayerService that context must be, and works out the
 * gap length. When a clip ends during playback, the listener swaps in an empty clip and starts a
 * Timer. After the gap the Timer runs onCompletion on the UI thread, which moves to the next
 * repeat, the next sentence, or stops after the last. activity must be set before any gap, prev,
 * next or stop.
 */
package com.cyberix.pattern500alite.players;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.cyberix.pattern500alite.R;
import com.cyberix.pattern500alite.db.RepeatDBAdapter;
import com.cyberix.pattern500alite.repeat.RepeatPlayActivity;
import com.cyberix.pattern500alite.utils.Constants;
import com.cyberix.pattern500alite.utils.MACRO;
import com.cyberix.pattern500alite.utils.Utils;

import java.util.ArrayList;
import java.util.Map;

public class RepeatPlayer {
    public ExoPlayer player;
    private Context context;
	private int mRepeat;
	private int MaxEmpty;
	private ArrayList<Map<String, Integer>> sentences;
	/**
	 * currentSentence indexes sentences; currentRepeat counts from 1 up to mRepeat.
	 */
	private int currentSentence, currentRepeat;
	private boolean playing;
	/**
	 * Gap length in milliseconds that the Timer sleeps.
	 */
	private long interval;
    /**
     * Non-null from the start of a gap until onCompletion, prev, next or stop clears it; pause
     * only invalidates it, so a non-null timer also marks a paused gap.
     */
    private Timer timer;

	public RepeatPlayActivity activity;

	/**
	 * One-shot gap: sleeps interval, then advances unless invalidated. Interrupting cuts the sleep
	 * short, and the invalidated check then stops the advance.
	 */
	class Timer extends Thread {
		public volatile boolean invalidated = false;
		
		public void invalidate() {
			invalidated = true;
		}
		
		public void reset() {
			invalidated = false;
		}
		
		@Override
		public void run() {
			try {
				sleep(interval);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			if (!invalidated) {
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						onCompletion();	
					}
				});
			}
		}
	}
	
	public RepeatPlayer(int repeat, int empty, ArrayList<Map<String, Integer>> sentences, Context context) {
		this.mRepeat = repeat;

		// Any other speed value leaves MaxEmpty at 0.
		switch (empty) {
		case Constants.speed_slow:
			this.MaxEmpty = MACRO.REPEAT_SLOW;
			break;
		case Constants.speed_normal:
			this.MaxEmpty = MACRO.REPEAT_NORMAL;
			break;
		case Constants.speed_fast:
			this.MaxEmpty = MACRO.REPEAT_FAST;
			break;
		default:
			break;
		}
		
		this.sentences = sentences;
		this.context = context;
		this.currentSentence = 0;
		this.currentRepeat = 1;
		this.playing = false;

        // Loads the first sentence, and counts it in the database, at construction, before any
        // play.
        reset();
	}
	
	public boolean isPlaying() {
		return this.playing;
	}

	/**
	 * A non-null timer means play was paused inside a gap, so resuming calls onCompletion at once
	 * and skips the rest of that gap; a pause during a clip just resumes it.
	 */
	public void play() { 
		if (this.player == null) {
            this.reset();
		}
        this.playing = true;
        this.player.setPlayWhenReady(true); 
        if (timer != null) {
            onCompletion();
        }
	}

	/**
	 * The timer is invalidated but kept, which is how play later recognises a paused gap.
	 */
	public void pause() {
        if (timer != null) {
            timer.invalidate();
        }

		this.playing = false;
		this.player.setPlayWhenReady(false); 
	}
	
	public void prev() {
		if (this.currentSentence > 0) {
            // Released like a finished sentence's player, so the sentence loads on a new one.
            if (this.player != null) {
                this.player.stop();
                this.player.release();
                this.player = null;
            }

            this.currentSentence--;
            // The new sentence starts at its first play, as after a sentence's last repeat.
            this.currentRepeat = 1;

            // A gap that was waiting is cancelled, so it neither fires nor counts as a paused gap.
            try {
                if (this.timer != null && !this.timer.isInterrupted()) {
                    this.timer.invalidate();
                    this.timer.interrupt();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.timer = null;

            resetWithNotify();
            play();
		}
	}
	
	/**
	 * Same steps as prev, moving forward; does nothing on the last sentence.
	 */
	public void next() {
		if (this.currentSentence < sentences.size() - 1) {
            if (this.player != null) {
                this.player.stop();
                this.player.release();
                this.player = null;
            }

            this.currentSentence++;
            this.currentRepeat = 1;

            try {
                if (this.timer != null && !this.timer.isInterrupted()) {
                    this.timer.invalidate();
                    this.timer.interrupt();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.timer = null;

            resetWithNotify();
            play();
		}
	}
	
	/**
	 * Returns to the first sentence and releases the player without loading a new one; a later
	 * play rebuilds it through reset, which counts that sentence again.
	 */
	public void stop() {
        try {
            if (this.timer != null) {
                this.timer.invalidate();
                this.timer.interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.timer = null;

		this.currentSentence = 0;
		this.currentRepeat = 1;
		this.playing = false;

		activity.setCurrentSentence(-1);
		
		if (this.player != null) {
            this.player.stop();
            this.player.release();
            this.player = null;
		}
	}
	
	/**
	 * The activity learns the new index before the clip is loaded.
	 */
	private void resetWithNotify() {
		activity.setCurrentSentence(currentSentence);
		this.reset();
	}

	/**
	 * Every call counts a play, repeats from onCompletion included. The name joins the gender
	 * preference, lecture and sentence: "m", 3 and 12 give "mp03s12". Without a context nothing
	 * loads and player stays null.
	 */
	private void reset() {
		Map<String, Integer> s = sentences.get(currentSentence);
		
		if (this.context == null) {
			return;
		}
		RepeatDBAdapter db = new RepeatDBAdapter(this.context);
		db.open();
		db.incrementSentence(s.get("Lecture"), s.get("Sentence"));
		db.close();
		
		
		SharedPreferences pref = context.getSharedPreferences("PatternPreferences", Context.MODE_PRIVATE);

		String gender = pref.getString("RepeatGender", "m");

		String sentenceName = String.format("%sp%02ds%02d", gender, s.get("Lecture"), s.get("Sentence"));
		int resID = this.context.getResources().getIdentifier(sentenceName , "raw", this.context.getPackageName());
		int length;

		this.player = Utils.createPlayer(this.context, resID, player);
        player.addListener(completion);
        // Each sentence gets a new ExoPlayer, which the service's notification and session follow.
        ((RepeatPlayerService) this.context).attach(player);

		// Fast speed uses a fixed 500 ms gap; other speeds scale the clip length by MaxEmpty
		// percent, so mLength 2000 with MaxEmpty 150 gives 3000 ms.
		if (MaxEmpty == MACRO.REPEAT_FAST) {
			interval = 500l;
		}
		else {
			if (gender.equals("m")) {
				length = s.get("mLength");
			}
			else {
				length = s.get("fLength");
			}

			interval = (long) (length * (MaxEmpty / 100.0));
		}
	}

    /**
     * All callbacks but the state change are empty; only the ended state does anything.
     */
    private Player.Listener completion = new Player.Listener() {

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters params) {

        }

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {

        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        }

        @Override
        public void onPositionDiscontinuity(int reason) {

        }

        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

        }

        public void onPlayerError(ExoPlaybackException error) {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if (playbackState == Player.STATE_ENDED) {
                // An end reached while paused or stopped starts no gap.
                if (!playing) {
                    return;
                }

                ExoPlayer empty = Utils.createPlayer(context, R.raw.empty, RepeatPlayer.this.player);

                player.release();
                player = null;

                // The empty clip carries this same listener, so if it ends while a gap is running
                // this branch plays another, keeping silence until the Timer fires.
                if (timer != null) {
                    player = empty;
                    player.addListener(completion);
                    player.setPlayWhenReady(true);
                }
                else {
                    // The end of a sentence clip, with no gap running, starts the gap.
                    timer = new Timer();
                    timer.reset();
                    timer.start();

                    player = empty;
                    player.addListener(completion);
                    player.setPlayWhenReady(true);
                }
            }
        }
    };

	/**
	 * Clearing timer first lets the next clip's end start a fresh gap. With mRepeat 3,
	 * currentRepeat goes 1, 2, 3, then the next sentence starts at 1; the last repeat of the last
	 * sentence resets both counters and stops.
	 */
	private void onCompletion(){

        this.timer = null;

        this.player.stop();
        this.player.release();
        this.player = null;

		if (currentRepeat < this.mRepeat){
			currentRepeat++;

            // The sentence is unchanged here, so reset is used without notifying the activity.
            reset();
            play();
		}
		else {
			if (currentSentence < sentences.size() - 1) {
				currentRepeat = 1;
				currentSentence++;
				
				resetWithNotify();
				play();
			}
			else {
				currentRepeat = 1;
				currentSentence = 0;
				
				stop();
			}
		}
	}
}
