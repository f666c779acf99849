/*
 * Runs a shuffled quiz over a list of sentences: for each, the activity's setKorean text appears,
 * a silent gap follows, then the sentence's audio plays while setEnglish shows it. One ExoPlayer
 * is held at a time, playing the empty raw clip between sentences. When a sentence clip ends, the
 * listener starts a Timer for the gap and a KoreanTimer that shows the upcoming sentence after 800
 * ms. The Timer then calls startSentence on the UI thread, which plays the next sentence through
 * playNext or ends the run. context must be the TestPlayActivity, since it is cast to it
 * throughout.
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
import com.cyberix.pattern500alite.test.TestPlayActivity;
import com.cyberix.pattern500alite.utils.Sentences;
import com.cyberix.pattern500alite.utils.Constants;
import com.cyberix.pattern500alite.utils.MACRO;
import com.cyberix.pattern500alite.utils.Utils;

import java.util.ArrayList;

public class TestPlayer{
	
	private Context context;
	private boolean playing;
	private ArrayList<Sentences> sentences;
	private int MaxEmpty, currentSentence, currentRepeat, currentEmpty;
	
    private long interval;
    private ExoPlayer player;
    private Timer timer;
    private KoreanTimer koreanTimer;
	
	/**
	 * After 800 ms, unless invalidated, shows currentSentence through setKorean; after playNext
	 * has run that index already points at the upcoming sentence.
	 */
	class KoreanTimer extends Thread{
		private volatile boolean invalidated = false;
		
		public void invalidate(){
			invalidated = true;
		}
		
		@Override
		public void run(){
			try{
				sleep(800);
			}
			catch(Exception e){
				e.printStackTrace();
			}
			if(!invalidated){
                final Sentences sentence = sentences.get(currentSentence);
                ((TestPlayActivity)context).runOnUiThread(new Runnable(){
					@Override
					public void run(){
                            ((TestPlayActivity)context).setKorean(sentence);
					}
				});
			}
		}
	}
	
	/**
	 * Gap before a sentence: after interval ms, unless invalidated, runs startSentence on the UI
	 * thread.
	 */
	class Timer extends Thread{
		
		private volatile boolean invalidated = false;
		
		public void invalidate(){
			invalidated = true;
		}
		
		@Override
		public void run(){
			try{
				sleep(interval);
			}
			catch(InterruptedException e){
				e.printStackTrace();
			}
			
			if(!invalidated){
				((TestPlayActivity)context).runOnUiThread(new Runnable(){
					
					@Override
					public void run(){
						startSentence();
					}
				});
			}
		}
	}
	
	/**
	 * The list must hold at least one sentence, since shuffling and get(0) read it, and it is
	 * shuffled in place, so the caller's list changes order. reset followed by setEmpty leaves the
	 * empty clip loaded.
	 */
	public TestPlayer(ArrayList<Sentences> sentences, Context context, int empty){		
		this.sentences = sentences;
		this.context = context;

		switch(empty){
		case Constants.speed_slow:
			this.MaxEmpty = MACRO.TEST_SLOW;
			break;
		case Constants.speed_normal:
			this.MaxEmpty = MACRO.TEST_NORMAL;
			break;
		case Constants.speed_fast:
			this.MaxEmpty = MACRO.TEST_FAST;
			break;
		default : 
			break;
		}
		// currentRepeat and currentEmpty are written in this class; currentSentence is the index
		// the timers and playNext read.
		this.currentSentence = 0;
		this.currentRepeat = 1;
		this.currentEmpty = 1;
		
		this.shuffleSentences();
		this.reset();
		this.setEmpty();
		
		this.playing = false;

        Sentences sentence = sentences.get(this.currentSentence);
		SharedPreferences pref = context.getSharedPreferences("PatternPreferences", Context.MODE_PRIVATE);
		String gender = pref.getString("RepeatGender", "m");
        int length;

		if(gender.equals("m"))
            length = sentence.mLength;
		else
            length = sentence.fLength;

		// Overwrites reset's value, which came from the second sentence, so the opening gap is
		// scaled from sentence 0's own length.
		interval = (long)(length * (MaxEmpty / 100.0));
	}
	
	/**
	 * Starts the opening gap at once, shows sentence 0 through setKorean and plays the empty clip;
	 * sentence 0's audio follows when the Timer fires.
	 */
	public void start(){
		timer = new Timer();
		timer.start();
		((TestPlayActivity)context).setKorean(this.sentences.get(this.currentSentence));

		this.playing = true;
        this.player.setPlayWhenReady(true);
	}
	
	public boolean isPlaying(){
		return this.playing;
	}
	
	/**
	 * Cancels both timers, pauses, loads the empty clip and goes back to index 0 with a new
	 * shuffle; the old Timer stays referenced but invalidated.
	 */
	public void end(){
		if(timer != null){
			timer.invalidate();
		}
		if(koreanTimer != null){
			koreanTimer.invalidate();
		}
		this.playing = false;
		if(this.player != null) this.player.setPlayWhenReady(false);
		this.setEmpty();
		this.currentSentence = 0;
		this.currentEmpty = 1;
		this.shuffleSentences();
		((TestPlayActivity)this.context).setDefaultText();
	}
	
	/**
	 * A pending KoreanTimer is cancelled and its text shown right away, so the prompt is not lost;
	 * the bounds check covers currentSentence equal to the size after the last playNext.
	 */
	public void pause(){
		if(timer != null){
			timer.invalidate();
		}
		if(koreanTimer != null){
			koreanTimer.invalidate();
			koreanTimer = null;
			
			try{
                if (this.currentSentence < this.sentences.size()) {
                    ((TestPlayActivity) context).setKorean(this.sentences.get(this.currentSentence));
                }
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		this.playing = false;
		try {
            this.player.setPlayWhenReady(false);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * A live gap timer, or a player already playing, sends control to playNext, skipping the rest
	 * of the gap; otherwise the held clip resumes, unless its duration is exactly 10056 ms.
	 */
	public void play(){
        boolean playing = this.player != null && this.player.getPlaybackState() == Player.STATE_READY && this.player.getPlayWhenReady();

        if((this.timer == null || this.timer.invalidated) && this.player != null && !playing && this.player.getDuration() != 10056L){
			this.resume();
		}
		else{
			this.playNext();
		}
		
		this.playing = true;
	}
	
	private void resume(){
		this.player.setPlayWhenReady(true);
		this.currentEmpty = 0;
	}
	
	public void playNext(){
		// A gap still waiting would start the sentence after this one, so it is cancelled.
		if(this.timer != null) this.timer.invalidate();
		this.timer = null;
		this.playing = true;
		// reset loads currentSentence's clip and scales interval from the following sentence,
		// because that value sets the gap played after this clip.
		this.reset();
        this.player.setPlayWhenReady(true);
		this.currentEmpty = 1;
        // The post-increment shows the sentence just loaded and leaves the index on the next one:
        // at index 2, sentence 2 plays and the index becomes 3.
        Sentences sentence = this.sentences.get(this.currentSentence++);
		
		((TestPlayActivity)this.context).setEnglish(sentence);		
	}
	
	/**
	 * Releases the current player and loads the empty clip with the completion listener; a failed
	 * first attempt is retried once the same way.
	 */
	private void setEmpty(){
		if(this.player != null){
            this.player.release();
            this.player = null;
		}
		try{
            this.player = Utils.createPlayer(this.context, R.raw.empty);
			this.player.addListener(completion);
		}
		catch (Exception e){
			e.printStackTrace();

            this.player = Utils.createPlayer(this.context, R.raw.empty);
            this.player.addListener(completion);
		}
	}
	
	private void reset(){
		if(this.player != null){
            this.player.release();
            this.player = null;
		}
        Sentences sentence = this.sentences.get(this.currentSentence);
		
		SharedPreferences pref = this.context.getSharedPreferences("PatternPreferences", Context.MODE_PRIVATE);
		String gender = pref.getString("RepeatGender", "m");
		
		// Name from gender, lecture and sentence: "m", 5 and 3 give "mp05s03".
		String sentenceName = String.format("%sp%02ds%02d", gender, sentence.lectureNum, sentence.sentenceNum);
		int resID = this.context.getResources().getIdentifier(sentenceName , "raw", this.context.getPackageName());
        this.player = Utils.createPlayer(this.context, resID);
        this.player.addListener(completion);
		
		// For the last sentence interval is left as it was; no gap follows it, because the
		// listener ends the run.
		if(this.currentSentence + 1< this.sentences.size()){
			int length;
			Sentences nextSentence = this.sentences.get(this.currentSentence + 1);
			if(gender.equals("m")){
				length = nextSentence.mLength;
			}
			else{
				length = nextSentence.fLength;
			}
		
			this.interval = (long)(length * (MaxEmpty / 100.0));
		}
	}
	
	private void shuffleSentences(){		
		// 10000 swaps of two random positions, which may coincide, reorder the list in place.
		for(int i = 0; i < 10000; i++){
			int dice1 = (int)(Math.random() * this.sentences.size());
			int dice2 = (int )(Math.random() * this.sentences.size());
			
			Sentences s1 = this.sentences.get(dice1);
			Sentences s2 = this.sentences.get(dice2);
			
			this.sentences.set(dice2, s1);
			this.sentences.set(dice1, s2);			
		}
	}
	
	private void startSentence(){
		// Past the last sentence the run ends instead of playing.
		if(this.currentSentence < this.sentences.size())
			this.playNext();
		else{
			this.end();
		}
	}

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
                // Clips ending while paused are ignored.
                if (!playing) {
                    return;
                }

                player.release();
                player = null;

                ExoPlayer empty = Utils.createPlayer(context, R.raw.empty);

                // During the opening gap the empty clip carries this listener, so if it ends first
                // another empty clip plays, keeping silence until the Timer fires.
                if (timer != null) {
                    player = empty;
                    player.addListener(completion);
                    player.setPlayWhenReady(true);
                } else {
                    // The empty clip started here gets no listener, so its end is not handled; the
                    // Timer alone sets the gap length. After the last sentence, the empty clip is
                    // released and the run ends.
                    if (currentSentence < sentences.size()) {
                        timer = new Timer();
                        timer.start();

                        player = empty;
                        player.setPlayWhenReady(true);

                        koreanTimer = new KoreanTimer();
                        koreanTimer.start();
                    } else {
                        empty.release();
                        end();
                    }
                }
            }
        }
    };
}
