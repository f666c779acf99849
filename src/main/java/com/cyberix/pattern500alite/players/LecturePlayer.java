/*
 * Plays one numbered lecture's audio through an ExoPlayer, lets the screen step between lectures,
 * seek and toggle playback, and records progress. The constructor, next and prev call setAudio,
 * which saves the lecture as "Last" in preferences, checks the expansion file and builds a fresh
 * player carrying the completion listener. When a lecture ends, that listener rewinds, stops the
 * activity and writes a play count and 100 percent progress to the database. When the player
 * becomes ready, it applies any start percentage left by setPreloadTime. setActivity must be
 * called to show the total time and any deferred missing-file alert.
 */
package com.cyberix.pattern500alite.players;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.cyberix.pattern500alite.R;
import com.cyberix.pattern500alite.db.RepeatDBAdapter;
import com.cyberix.pattern500alite.lecture.LecturePlayerActivity;
import com.cyberix.pattern500alite.utils.MACRO;
import com.cyberix.pattern500alite.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LecturePlayer {
    private Context context;
    private int lecture;

    public ExoPlayer player;
    public int preloadTime = -1;

    public LecturePlayerActivity activity;

    public boolean showOBBNotExistsAlert = false;

    private MediaPlayer.OnCompletionListener listener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            player.seekTo(0);
            ((LecturePlayerActivity) context).stop(null);
            RepeatDBAdapter db = new RepeatDBAdapter(context);
            db.open();
            db.incrementLecture(lecture);
            db.setCurrent(lecture, 100);
            db.setPerm(lecture, 100);
            db.close();
        }
    };

    /**
     * Reacts to the ended and ready states of whichever player setAudio built; it uses activity,
     * so setActivity must have run before a lecture can end.
     */
    Player.Listener completion = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            if (playbackState == Player.STATE_ENDED) {
                player.seekTo(0);
                activity.stop(null);
                RepeatDBAdapter db = new RepeatDBAdapter(context);
                db.open();
                db.incrementLecture(lecture);
                db.setCurrent(lecture, 100);
                db.setPerm(lecture, 100);
                db.close();
            } else if (playbackState == Player.STATE_READY) {
                if (preloadTime > 0) {
                    // Example: duration 600000 ms and preloadTime 25 seek to 150000 ms; the long
                    // cast keeps the product out of int range.
                    player.seekTo((long) getDuration() * preloadTime / 100);

                    preloadTime = -1;
                }
            }
        }
    };

    public LecturePlayer(int lecture, Context context){
        this.lecture = lecture;
        this.context = context;

        this.setAudio();
    }

	public int lecture(){
		return this.lecture;
	}
	
	public boolean isPlaying(){
        return player != null && player.isPlaying();
	}
	
	/**
	 * Returns 0 instead of throwing when the player is null or the call fails, because every
	 * exception is caught.
	 */
	public int getCurrent()
	{
        int current = 0;
		try
		{
            current = (int) player.getCurrentPosition();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return current;
	}
	
	/**
	 * Same fallback as getCurrent: 0 when there is no player or the call throws.
	 */
	public int getDuration()
	{
		int duration = 0;
		try
		{	
			duration = (int) player.getDuration();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return duration;
	}
	
	public void seekTo(int msec){
        if (player != null) {
            player.seekTo(msec);
        }
	}
	
	/**
	 * progress is a percentage of the duration: 200000 ms and progress 30 seek to 60000 ms.
	 * Nothing happens before a player exists.
	 */
	public void seekWithProgress(int progress){
        if (player != null) {
            player.seekTo((int) (this.getDuration() * progress / 100.0));
        }
	}

    /**
     * Moves only while below MACRO.LAST_LECTURE; setAudio releases the old player and builds the
     * new lecture's, and the play/stop/play sequence leaves it playing from the start.
     */
    public void next(){
        if (this.lecture < MACRO.LAST_LECTURE) {
            this.stop();
            this.lecture++;
            this.setAudio();
            this.play();
            this.stop();
            this.play();
        }
    }

    /**
     * Jumps 5000 ms past the current position; needs a built player.
     */
    public void next10sec(){
        player.seekTo(player.getCurrentPosition() + 5000);
    }

    public void prev(){
        if (this.lecture > MACRO.FIRST_LECTURE) {
            this.stop();
            this.lecture--;
            this.setAudio();
            this.play();
            this.stop();
            this.play();
        }
    }

    public void prev10sec(){
        player.seekTo(player.getCurrentPosition() - 5000);
    }

    /**
     * Toggles: starts playback when not playing, pauses it when playing.
     */
    public void play(){
        if (!player.isPlaying()) {
            player.setPlayWhenReady(true);
        } else {
            player.setPlayWhenReady(false);
        }
    }

    /**
     * Pauses and rewinds to 0 but keeps the player, unlike setAudio which releases it.
     */
    public void stop(){
        player.pause();
        player.seekTo(0);
    }

    /**
     * Back and outside taps can't dismiss it; its only button closes the activity.
     */
    private void showAudioDoesntExistsAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage("강의 파일이 완전히 다운로드될 때까지 기다려 주세요.");

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });

        builder.setCancelable(false);

        builder.show();
    }

    /**
     * Any earlier player is released first, so at most one player exists.
     */
    private void setAudio() {
        if (player != null) {
            player.release();
            player = null;
        }

        SharedPreferences preferences = context.getSharedPreferences("PatternPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("Last", lecture);
        editor.commit();

        String filename;

        ZipResourceFile expansionFile = null;

        try {
            expansionFile = APKExpansionSupport.getAPKExpansionZipFile(context.getApplicationContext(), MACRO.OBB_VERSION, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // No activity may exist yet to host a dialog, so the flag defers the alert to setActivity
        // and the player stays null.
        if (expansionFile == null) {
            this.showOBBNotExistsAlert = true;
            return;
        }

        // Two-digit name, e.g. lecture 7 gives "07.mp3".
        filename = String.format("%02d.mp3", this.lecture);

        this.player = Utils.createPlayer(this.context, filename, player);
        player.addListener(completion);
    }

    /**
     * Takes a percentage: it seeks now when the player is ready, otherwise it stores the value for
     * the ready branch of completion.
     */
    public void setPreloadTime(int time){
        if (player != null && player.getPlaybackState() == Player.STATE_READY) {
            player.seekTo((long) getDuration() * time / 100);
        } else {
            preloadTime = time;
        }
    }

    public void setActivity(LecturePlayerActivity activity) {
        this.activity = activity;

        // The duration is known only once ready; formatting in UTC stops the device time zone from
        // shifting mm:ss, so 754000 ms shows "12:34".
        if (player != null && player.getPlaybackState() == Player.STATE_READY) {
            Date date = new Date(player.getDuration());

            TextView totalTime = (TextView) activity.findViewById(R.id.total_time);
            SimpleDateFormat formatter = new SimpleDateFormat("mm:ss", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            totalTime.setText(formatter.format(date));

            SeekBar current = (SeekBar) activity.findViewById(R.id.current_seek_bar);
            current.setMax(getDuration());
        }

        // The alert is shown once and the flag cleared, so a later setActivity won't repeat it.
        if (this.showOBBNotExistsAlert) {
            this.showAudioDoesntExistsAlert();
            this.showOBBNotExistsAlert = false;
        }
    }
}
