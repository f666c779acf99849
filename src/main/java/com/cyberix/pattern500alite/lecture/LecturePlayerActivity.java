/*
 * Plays one lecture's audio through a bound LecturePlayerService, lists that lecture's sentences,
 * and keeps a seek bar and time labels in step with playback. setUpVariables must run before
 * setupGUI: it creates the timer thread that setupGUI starts, fills the list, and binds the
 * service. setupGUI reads the saved progress into preloadTime, and it is handed to the player only
 * once the service connects. Until then player is null, so every control returns early. The call
 * listener, the headphone receiver and the pause/resume handlers share the wasPlaying, gotCall and
 * first flags, so that an interruption pauses playback and can later resume it. Switching lectures
 * and leaving with back save the playback position as a percentage.
 */
package com.cyberix.pattern500alite.lecture;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyberix.pattern500alite.R;
import com.cyberix.pattern500alite.db.RepeatDBAdapter;
import com.cyberix.pattern500alite.db.SentencesDBAdapter;
import com.cyberix.pattern500alite.players.LecturePlayer;
import com.cyberix.pattern500alite.players.LecturePlayerService;
import com.cyberix.pattern500alite.utils.Constants;
import com.cyberix.pattern500alite.utils.MACRO;
import com.cyberix.pattern500alite.utils.Sentences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Activity that plays lecture audio and allows navigation through it.
 */
public class LecturePlayerActivity extends Activity {

    /**
     * Number of the lecture shown. It stays in step with the service through prev and next, and is
     * used as the key for saved progress.
     */
    private int lecture;
    private LecturePlayer player;
    private ListView list;
    private LecturePlayerService playerService;
    /**
     * Volatile so the timer thread sees the null written on the main thread when back or destroy
     * ends it.
     */
    private volatile LectureTimer timer;
    private TelephonyManager tManager;
    private boolean wasPlaying;
    private boolean gotCall;
    private HeadPhoneUnplugged receiver;
    /**
     * True until the first onResume after creation, so the resume that follows onCreate never
     * restarts audio.
     */
    private boolean first;
    private IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private SharedPreferences preferences;
    private int font;
    /**
     * Set again from the intent in setUpVariables. A missing extra makes it null, not empty.
     */
    public String searchKeyword = "";

    /**
     * On creation of the activity, make call to set up instance variables and
     * to set up the GUI.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.lecture_play);

        setUpVariables();
        setupGUI();
    }

    /**
     * Sets up ListView of sentences and their times for the lecture.
     */
    private void resetContents() {
        SentencesDBAdapter db = new SentencesDBAdapter(this);
        db.open();
        // The adapter receives goToLecture as its click callback, so tapping a row seeks to that
        // sentence.
        LecturePlayContentAdapter adapter = new LecturePlayContentAdapter(this, R.layout.lecture_content_row, db.sentencesFromLecture(lecture), font, this::goToLecture, searchKeyword);
        db.close();
        list.setAdapter(adapter);
    }

    /**
     * Seek to the click time on the lecture
     *
     * @param sentence to seek to
     */
    private void goToLecture(Sentences sentence) {
        if (player == null)
            return;
        // Sentence times are in seconds and the player seeks in milliseconds: a time of 75 seeks
        // to 75000.
        player.seekTo(sentence.time * 1000);
    }

    /**
     * Toggles playback of the lecture audio.
     */
    public void play(View v) {
        if (player == null) {
            return;
        }
        ImageButton playPauseButton = (ImageButton) v;

        // The icon is flipped before the toggle, so it shows the state playback is about to enter.
        if (!player.isPlaying()) {
            playPauseButton.setImageResource(R.drawable.lecture_pause);

        } else {
            playPauseButton.setImageResource(R.drawable.lecture_play);
        }
        player.play();
    }

    /**
     * Stops lecture.
     */
    public void stop(View v) {
        if (player == null) {
            return;
        }
        player.stop();
        ImageButton playPauseButton = (ImageButton) findViewById(R.id.lecture_play_button);
        playPauseButton.setImageResource(R.drawable.lecture_play);
        try {
            // Only wakes the timer from its sleep. The loop keeps running because timer still
            // points at it.
            timer.interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays previous lecture.
     */
    public void prev(View v) {
        if (player == null) {
            return;
        }
        // Saves the leaving lecture's progress before the service moves on. Then the local
        // counter, title and sentence list are brought in line.
        if (lecture > MACRO.FIRST_LECTURE) {
            setRepeat();
            playerService.prev();
            lecture--;
            ((TextView) findViewById(R.id.lecture_top_bar)).setText("Lecture " + lecture);
            resetContents();
            ((ImageButton) findViewById(R.id.lecture_play_button)).setImageResource(R.drawable.lecture_pause);
        }
    }

    /**
     * Goes back 10 seconds in lecture.
     */
    public void prev10sec(View v) {
        if (player == null) {
            return;
        }
        player.prev10sec();
        // Refreshes at once instead of waiting up to a second for the timer.
        update();
    }

    /**
     * Plays next lecture.
     */
    public void next(View v) {
        if (player == null) {
            return;
        }
        // Saves the current lecture's progress first, then advances service, counter, title and
        // list together, only while lecture is below 2.
        if (lecture < 2) {
            setRepeat();
            playerService.next();
            lecture++;
            ((TextView) findViewById(R.id.lecture_top_bar)).setText("Lecture " + lecture);
            resetContents();
            ((ImageButton) findViewById(R.id.lecture_play_button)).setImageResource(R.drawable.lecture_pause);
        }
    }

    /**
     * Goes forward 10 seconds in lecture.
     */
    public void next10sec(View v) {
        if (player == null) {
            return;
        }
        player.next10sec();
        update();
    }

    /**
     * Updates progress bar and time labels.
     */
    private void update() {
        if (player == null) {
            return;
        }
        ((SeekBar) findViewById(R.id.current_seek_bar)).setProgress(player.getCurrent());
        ((SeekBar) findViewById(R.id.current_seek_bar)).setMax(player.getDuration());
        Date date = new Date(player.getCurrent());
        // Formats only minutes and seconds: 125000 ms shows as 02:05, and 3725000 ms also shows as
        // 02:05 because the hour is dropped.
        SimpleDateFormat formatter = new SimpleDateFormat("mm:ss", Locale.US);
        // Read as a length of time, not a time of day in the device's zone.
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        ((TextView) findViewById(R.id.current_time)).setText(formatter.format(date));
        date = new Date(player.getDuration());
        ((TextView) findViewById(R.id.total_time)).setText(formatter.format(date));
    }

    /**
     * Sets up instance variables.
     */
    private void setUpVariables() {
        // Falls back to lecture 1 when the intent carries no number.
        lecture = getIntent().getIntExtra("LECTURENUM", 1);
        searchKeyword=getIntent().getStringExtra("searchKeyword");
        timer = new LectureTimer();
        list = (ListView) findViewById(R.id.lecture_content);

        preferences = getSharedPreferences(
                "PatternPreferences", Context.MODE_PRIVATE);

        font = preferences.getInt("FONT_SIZE", MACRO.DEFAULT_FONT);

        // Needs list and font to be set first, so it comes after them.
        resetContents();

        wasPlaying = false;
        gotCall = false;

        first = true;

        tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tManager != null) {
            // Listening to call state lets playback pause on a ringing or answered call and resume
            // when the line goes idle.
            tManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        registerHeadPhoneUnplugged();

        Intent playerIntent = new Intent(this, LecturePlayerService.class);
        playerIntent.putExtra("lecture", lecture);
        // Binding returns at once. The player arrives later in onServiceConnected, which is why
        // every control checks it for null.
        bindService(playerIntent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Registers the receiver for headphones being unplugged.
     */
    private void registerHeadPhoneUnplugged() {
        receiver = new HeadPhoneUnplugged();
        registerReceiver(receiver, intentFilter);
    }

    /**
     * Unregisters the receiver for headphones being unplugged.
     */
    private void unregisterHeadPhoneUnplugged() {
        unregisterReceiver(receiver);
    }

    /**
     * Sets up GUI.
     */
    private void setupGUI() {
        ((TextView) findViewById(R.id.lecture_top_bar)).setText("Lecture " + lecture);

        SeekBar seek = ((SeekBar) findViewById(R.id.current_seek_bar));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (player != null) {
                    // Seek bar progress is in milliseconds, so it is passed to seekTo unchanged.
                    player.seekTo(seekBar.getProgress());
                    SimpleDateFormat formatter;
                    Date date = new Date(player.getDuration());
                    formatter = new SimpleDateFormat("mm:ss", Locale.US);
                    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                    ((TextView) findViewById(R.id.total_time)).setText(formatter.format(date));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
            }
        });

        RepeatDBAdapter db = new RepeatDBAdapter(this);
        db.open();

        // The stored progress is held here until the service connects, then given to the player
        // through setPreloadTime.
        preloadTime = db.getCurrent(lecture).get("Progress");

        db.close();

        // Starts the once-a-second refresh loop created in setUpVariables.
        timer.start();

        int bcolor = getSharedPreferences(
                "PatternPreferences", Context.MODE_PRIVATE).getInt("blackboard_color", Constants.COLOR_WHITE);
        int color = R.color.white;

        // Any stored value other than green or pink leaves the list background white.
        switch (bcolor) {
            case Constants.COLOR_GREEN:
                color = R.color.green;
                break;
            case Constants.COLOR_PINK:
                color = R.color.pink;
                break;
            case Constants.COLOR_WHITE:
            default:
                break;
        }
        list.setBackgroundColor(getResources().getColor(color));

        // With no stored choice this defaults to true, so the screen stays on while this activity
        // is shown.
        if (getSharedPreferences(
                "PatternPreferences", Context.MODE_PRIVATE).getBoolean("auto_lock", true)) {
            getWindow()
                    .addFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * A value of -1 stands until setupGUI reads the stored progress. It is passed to the player on
     * connection.
     */
    int preloadTime = -1;

    /**
     * Saves the current progress of the lecture as a percentage.
     */
    private void setRepeat() {
        RepeatDBAdapter db = new RepeatDBAdapter(this);
        db.open();

        // Position as a whole percent of the duration, truncated: 45000 ms of 180000 ms stores 25.
        db.setCurrent(lecture,(int) (player.getCurrent() * 100.0 / player.getDuration()));

        db.setPerm(lecture, (int) (player.getCurrent() * 100.0 / player.getDuration()));
        db.close();
    }

    /**
     * Stops player, sets repeat option of lecture to correct value.
     */
    @Override
    public void onBackPressed() {
        if (player != null) {
            // Progress is saved before stopping, while the player still reports its position.
            setRepeat();
            if (player.isPlaying()) {
                player.stop();
            }
        }
        if(timer!=null) {
            timer.interrupt();
            // Clearing the field ends the timer loop at its next check, and the interrupt cuts
            // short its current sleep.
            timer = null;
        }
        super.onBackPressed();
    }

    /**
     * Stops playback and releases the listener, service and receiver.
     */
    @Override
    public void onDestroy() {
        if(player != null && player.isPlaying()) {
            player.stop();
        }
        if(timer!=null) {
            timer.interrupt();
            timer = null;
        }
        // Stops call callbacks so none arrive after the activity is gone.
        tManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        unbindService(connection);
        super.onDestroy();
        unregisterHeadPhoneUnplugged();
    }

    /**
     * On pause, pause audio if not in sleep mode.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // A call already paused playback and recorded wasPlaying, so this pause must not overwrite
        // that.
        if (gotCall) {
            return;
        }
        // sleep_mode defaults to true, in which case audio keeps playing in the background. Only
        // when it is off does leaving the screen pause.
        if (!preferences.getBoolean("sleep_mode", true)) {
            wasPlaying = player != null && player.isPlaying();

            ImageButton playPauseButton = (ImageButton) findViewById(R.id.lecture_play_button);
            playPauseButton.setImageResource(R.drawable.lecture_play);

            if (player != null && player.isPlaying()) {
                // Called only while playing, so the toggle here pauses.
                player.play();
            }
        }
    }

    /**
     * On resume, restart audio if not in sleep mode.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Skips the resume that follows a call. The call listener's IDLE branch handles
        // restarting, and gotCall is cleared for later resumes.
        if (gotCall) {
            gotCall = false;
            return;
        }
        if (!preferences.getBoolean("sleep_mode", true)) {
            // Restarts only on a later resume, and only if onPause found audio playing.
            if (!first && wasPlaying) {
                first = false;

                ImageButton playPauseButton = (ImageButton) findViewById(R.id.lecture_play_button);
                playPauseButton.setImageResource(R.drawable.lecture_pause);

                if (player != null && !player.isPlaying()) {
                    player.play();
                }
                wasPlaying = false;
            }
        }
        first = false;
    }

    /**
     * Service connector to connect activity to playing lecture.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Keeps the service for prev and next, and takes its player for all other controls.
            playerService = ((LecturePlayerService.LecturePlayerBinder) service)
                    .getService();
            // Gives the player a reference back to this activity.
            playerService.player.setActivity(LecturePlayerActivity.this);
            player = playerService.player;
            // Hands over the stored progress read in setupGUI.
            player.setPreloadTime(preloadTime);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerService = null;
        }
    };

    /**
     * AUDIO_BECOMING_NOISY is broadcast when output is about to move to the speaker, such as when
     * headphones are unplugged. Playback is then paused so it does not continue aloud.
     */
    class HeadPhoneUnplugged extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                ImageButton playPauseButton = (ImageButton) findViewById(R.id.lecture_play_button);
                playPauseButton.setImageResource(R.drawable.lecture_play);

                if (player != null && player.isPlaying()) {
                    player.play();
                }
            }
        }
    }

    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            // Records whether audio was playing and pauses it. gotCall makes the pause and resume
            // caused by the call screen leave the flags alone.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                wasPlaying = false;
                if (player != null) {
                    wasPlaying = player.isPlaying();
                    if (wasPlaying) {
                        player.play();
                    }

                    ImageButton playPauseButton = (ImageButton) findViewById(R.id.lecture_play_button);
                    playPauseButton.setImageResource(R.drawable.lecture_play);

                    gotCall = true;
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                // Resumes only if a ringing, answered or paused state left wasPlaying true. It is
                // then cleared so a second idle does not toggle again.
                if (wasPlaying) {
                    player.play();

                    ImageButton playPauseButton = (ImageButton) findViewById(R.id.lecture_play_button);
                    playPauseButton.setImageResource(R.drawable.lecture_pause);
                }
                wasPlaying = false;
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                if (player != null) {
                    // A call answered after ringing keeps what ringing saw; onPause's value
                    // (sleep mode) does not count.
                    wasPlaying = (gotCall && wasPlaying) || player.isPlaying();
                    if (player.isPlaying()) {
                        player.play();
                    }

                    ImageButton playPauseButton = (ImageButton) findViewById(R.id.lecture_play_button);
                    playPauseButton.setImageResource(R.drawable.lecture_play);

                    gotCall = true;
                }
            }
        }
    };

    /**
     * Runs while it is the activity's timer; back and destroy clear that, and stop's interrupt
     * only wakes it.
     */
    class LectureTimer extends Thread {

        @Override
        public void run() {
            // The loop ends as soon as timer no longer refers to this thread, which back and
            // destroy do by setting it to null.
            while (timer == this) {
                try {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Runs on the UI thread because update touches views.
                            update();
                        }
                    });
                    // An interrupt during this sleep lands in the catch below, and the loop then
                    // checks timer again.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Enlarges or shrinks the sentence font and stores the new size.
     *
     * @param v the clicked size button
     */
    public void onFontSizeChange(View v) {
        switch (v.getId()) {
            case R.id.large:
                // Grows one step at a time and stops at MACRO.FONT_MAX. Shrinking likewise stops
                // at MACRO.FONT_MIN.
                if(font < MACRO.FONT_MAX)
                    font += 1;
                break;
            case R.id.small:
                if(font > MACRO.FONT_MIN)
                    font -= 1;
                break;
        }
        ((LecturePlayContentAdapter) list.getAdapter()).setFont(font);
        ((LecturePlayContentAdapter) list.getAdapter()).notifyDataSetChanged();

        SharedPreferences.Editor editor = getSharedPreferences(
                "PatternPreferences", Context.MODE_PRIVATE).edit();

        editor.putInt("FONT_SIZE", font);
        // Stores the size under the key setUpVariables reads, so the next opening starts at this
        // size.
        editor.commit();
    }
}
