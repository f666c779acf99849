/*
 * Exercises the lecture player screen together with its bound playback service over a fake
 * expansion file of LECTURE_MILLIS length. open() prepares the service for lecture 1 and then
 * builds the activity that the lecture list would start. Tests then drive the on-screen buttons
 * and read the service's player and the repeat database to check playback, seeking and saved
 * progress. Progress comes back from the database as a triple: the current mark, the best mark and
 * the lecture's play count. Other tests cover lecture switching, the media notification and
 * session, interruptions from headphones and calls, font buttons, and the alert shown when no
 * expansion file exists.
 */
package com.cyberix.pattern500alite.lecture;

import static com.cyberix.pattern500alite.TestSupport.answeredCall;
import static com.cyberix.pattern500alite.TestSupport.app;
import static com.cyberix.pattern500alite.TestSupport.assertFontButtons;
import static com.cyberix.pattern500alite.TestSupport.callState;
import static com.cyberix.pattern500alite.TestSupport.imageOf;
import static com.cyberix.pattern500alite.TestSupport.obbDir;
import static com.cyberix.pattern500alite.TestSupport.putExpansionFile;
import static com.cyberix.pattern500alite.TestSupport.runUntil;
import static com.cyberix.pattern500alite.TestSupport.serviceForBind;
import static com.cyberix.pattern500alite.TestSupport.unplugHeadphones;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyberix.pattern500alite.R;
import com.cyberix.pattern500alite.db.RepeatDBAdapter;
import com.cyberix.pattern500alite.players.LecturePlayer;
import com.cyberix.pattern500alite.players.LecturePlayerService;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LecturePlayerTest {
    /**
     * The length written into the fake expansion file. It is used both for readiness and as the
     * denominator of the saved marks, so 10000 of 40000 gives 25.
     */
    private static final int LECTURE_MILLIS = 40000;
    /**
     * Set again by every open(). player() reads through it, so after a second open() the tests
     * follow the newest service.
     */
    private LecturePlayerService service;

    /** Lecture 1 as the lecture list opens it. */
    private LecturePlayerActivity open(String searchKeyword) {
        // The service is prepared with the same lecture 1 the activity is given, and before the
        // activity is built, so the activity finds it when it binds.
        service = serviceForBind(LecturePlayerService.class,
                new Intent(app(), LecturePlayerService.class).putExtra("lecture", 1));
        Intent intent = new Intent(app(), LecturePlayerActivity.class).putExtra("LECTURENUM", 1)
                .putExtra("searchKeyword", searchKeyword);
        LecturePlayerActivity activity = Robolectric.buildActivity(LecturePlayerActivity.class, intent).setup().get();
        // Idling the main looper lets work posted during setup run, such as a bind callback or a
        // startup alert, before the test inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private LecturePlayer player() {
        return service.player;
    }

    private static CharSequence row(LecturePlayerActivity activity, int position) {
        ListView list = activity.findViewById(R.id.lecture_content);
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.content)).getText();
    }

    /**
     * Returns, in order, lecture's current progress, its best progress and its play count from the
     * lectures table. Tests index into this array as [0], [1] and [2].
     */
    private static int[] progress(int lecture) {
        RepeatDBAdapter db = new RepeatDBAdapter(app());
        db.open();
        int[] progress = {db.getCurrent(lecture).get("Progress"), db.getPerm(lecture).get("Progress"),
                db.lectures().get(lecture)};
        db.close();
        return progress;
    }

    private boolean ready() {
        // The duration reaches LECTURE_MILLIS only once the file is loaded, so this is the
        // readiness check used before any seek or play.
        return runUntil(() -> player().getDuration() == LECTURE_MILLIS, 5000);
    }

    private void seekTo(int millis) {
        player().seekTo(millis);
        // After seeking, it waits for the player to report the target, so later reads see the new
        // position.
        assertTrue(runUntil(() -> player().getCurrent() == millis, 2000));
    }

    @Test
    public void playsTheLectureWithItsSentences() throws Exception {
        putExpansionFile(LECTURE_MILLIS);
        LecturePlayerActivity activity = open("book");
        ListView list = activity.findViewById(R.id.lecture_content);
        // With keyword "book" the lecture shows 3 sentence rows. Each row holds a number, the
        // English line, a CRLF blank line and the translation.
        assertEquals(3, list.getAdapter().getCount());
        Spanned first = (Spanned) row(activity, 0);
        assertEquals("1. I'm reading a book.\r\n\r\n나는 책을 읽고 있어.", first.toString());
        int highlight = activity.getResources().getColor(R.color.main_color);
        boolean highlighted = false;
        // The flag is ORed over every foreground span, so the test passes if any one span has the
        // main colour and starts at the first "book".
        for (ForegroundColorSpan span : first.getSpans(0, first.length(), ForegroundColorSpan.class)) {
            highlighted |= span.getForegroundColor() == highlight
                    && first.getSpanStart(span) == first.toString().indexOf("book");
        }
        assertTrue(highlighted);
        assertTrue(ready());

        View play = activity.findViewById(R.id.lecture_play_button);
        play.performClick();
        assertTrue(player().isPlaying());
        assertEquals(R.drawable.lecture_pause, imageOf(play));
        play.performClick();
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.lecture_play, imageOf(play));

        // The go-to button of row 1, the second sentence, seeks the player so the current-time
        // label shows "00:15". The total label shows "00:40", from 40000.
        list.getAdapter().getView(1, null, list).findViewById(R.id.lcr_go_to_lecture).performClick();
        assertTrue(runUntil(() -> ((TextView) activity.findViewById(R.id.current_time)).getText()
                .toString().equals("00:15"), 3000));
        assertEquals("00:40", ((TextView) activity.findViewById(R.id.total_time)).getText().toString());
        SeekBar seekBar = activity.findViewById(R.id.current_seek_bar);
        assertEquals(15000, seekBar.getProgress());
        assertEquals(LECTURE_MILLIS, seekBar.getMax());
        // The asserted positions trace 15000 to 20000 after one forward press, then to 10000 after
        // two back presses. That is a 5000 step per press.
        activity.findViewById(R.id.next10sec).performClick();
        assertEquals(20000, player().getCurrent());
        activity.findViewById(R.id.prev10sec).performClick();
        activity.findViewById(R.id.prev10sec).performClick();
        assertEquals(10000, player().getCurrent());

        // The private timer thread is read by reflection before leaving, so the test can still
        // reach it after the screen has gone.
        Field field = LecturePlayerActivity.class.getDeclaredField("timer");
        field.setAccessible(true);
        Thread timer = (Thread) field.get(activity);
        // Leaving at 10000 of 40000 stores 25 as both the current mark and the best mark, since no
        // earlier best exists.
        activity.onBackPressed();
        assertEquals(25, progress(1)[0]);
        assertEquals(25, progress(1)[1]);
        // The time labels' timer ends with the screen.
        timer.join(3000);
        assertFalse(timer.isAlive());
    }

    @Test
    public void nextAndPreviousSwitchBetweenTheOpenLectures() throws Exception {
        putExpansionFile(LECTURE_MILLIS);
        LecturePlayerActivity activity = open("");
        TextView top = activity.findViewById(R.id.lecture_top_bar);
        assertEquals("Lecture 1", top.getText().toString());
        // Prev on lecture 1 and next on lecture 2 change nothing. Only lectures 1 and 2 are
        // reachable here, which matches the list screen asking for a purchase from lecture 3.
        activity.findViewById(R.id.prev).performClick();
        assertEquals("Lecture 1", top.getText().toString());

        activity.findViewById(R.id.next).performClick();
        assertEquals("Lecture 2", top.getText().toString());
        assertEquals(2, player().lecture());
        assertTrue(row(activity, 0).toString().startsWith("1. I'm going to visit my aunt."));
        // Switching lectures keeps playback requested on the new player, and the sentence rows
        // reload for lecture 2.
        assertTrue(player().player.getPlayWhenReady());
        activity.findViewById(R.id.next).performClick();
        assertEquals("Lecture 2", top.getText().toString());

        activity.findViewById(R.id.prev).performClick();
        assertEquals("Lecture 1", top.getText().toString());
        assertTrue(row(activity, 0).toString().startsWith("1. I'm reading a book."));
    }

    @Test
    public void afterNextTheNotificationAndSessionFollowTheNewLecture() throws Exception {
        putExpansionFile(LECTURE_MILLIS);
        LecturePlayerActivity activity = open("");
        assertTrue(ready());
        activity.findViewById(R.id.next).performClick();
        // The play button shows pause straight after next, because the new lecture starts playing.
        assertEquals(R.drawable.lecture_pause, imageOf(activity.findViewById(R.id.lecture_play_button)));

        // The service's private media session is read by reflection, so its controller can report
        // the playback state.
        Field field = LecturePlayerService.class.getDeclaredField("mediaSession");
        field.setAccessible(true);
        MediaSessionCompat session = (MediaSessionCompat) field.get(service);
        // All three must hold together: a foreground notification has been posted, foreground has
        // not been stopped, and the session reports STATE_PLAYING for the new lecture.
        assertTrue(runUntil(() -> shadowOf(service).getLastForegroundNotification() != null
                && !shadowOf(service).isForegroundStopped()
                && session.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING, 5000));
    }

    @Test
    public void theServiceReleasesTheLecturesItReplacesAndEndsWith() throws Exception {
        putExpansionFile(LECTURE_MILLIS);
        open("");
        assertTrue(ready());
        ExoPlayer first = player().player;
        // Calling onStartCommand directly stands for a second start request. The earlier ExoPlayer
        // must fall back to STATE_IDLE once it is replaced, and player() now serves lecture 2.
        service.onStartCommand(new Intent(app(), LecturePlayerService.class).putExtra("lecture", 2), 0, 1);
        assertEquals(Player.STATE_IDLE, first.getPlaybackState());
        assertEquals(2, player().lecture());

        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The media notification uses id 2. onDestroy must idle the current player and cancel that
        // notification.
        assertTrue(runUntil(() -> shadowOf(notifications).getNotification(2) != null, 5000));
        service.onDestroy();
        assertEquals(Player.STATE_IDLE, player().player.getPlaybackState());
        assertNull(shadowOf(notifications).getNotification(2));
    }

    @Test
    public void aLecturePlayedToItsEndIsCountedAndMarkedFull() throws Exception {
        putExpansionFile(LECTURE_MILLIS);
        LecturePlayerActivity activity = open("");
        assertTrue(ready());
        // Seeking to 39000 leaves one second to play, so the end comes quickly. Reaching the end
        // raises the play count to 1 and sets both marks to 100, and the button reverts to play.
        seekTo(LECTURE_MILLIS - 1000);
        activity.findViewById(R.id.lecture_play_button).performClick();

        assertTrue(runUntil(() -> progress(1)[2] == 1, 5000));
        assertEquals(100, progress(1)[0]);
        assertEquals(100, progress(1)[1]);
        assertEquals(R.drawable.lecture_play, imageOf(activity.findViewById(R.id.lecture_play_button)));
        // While it played, the service stood in the foreground with its media notification.
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Pattern Lecture", shadowOf(service).getLastForegroundNotification()
                .extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void savedProgressOnlyRaisesTheBestMark() throws Exception {
        putExpansionFile(LECTURE_MILLIS);
        LecturePlayerActivity activity = open("");
        assertTrue(ready());
        // First visit ends at 20000, which stores 50 as both marks. The second open resumes at
        // 20000, so that position was saved. Leaving at 4000 stores a current mark of 10 while the
        // best mark stays 50.
        seekTo(20000);
        activity.onBackPressed();

        activity = open("");
        assertTrue(runUntil(() -> player().getCurrent() == 20000, 5000));
        seekTo(4000);
        activity.onBackPressed();
        assertEquals(10, progress(1)[0]);
        assertEquals(50, progress(1)[1]);
    }

    @Test
    public void pausesForUnpluggedHeadphonesAndForACall() throws Exception {
        putExpansionFile(LECTURE_MILLIS);
        LecturePlayerActivity activity = open("");
        assertTrue(ready());
        View play = activity.findViewById(R.id.lecture_play_button);
        play.performClick();
        // Unplugging pauses playback and restores the play icon. The play count stays 0 because
        // the lecture did not finish.
        unplugHeadphones();
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.lecture_play, imageOf(play));
        assertEquals(0, progress(1)[2]);

        play.performClick();
        // Ringing pauses and idle resumes. An answered call also pauses, and the later idle
        // resumes again.
        callState(activity, TelephonyManager.CALL_STATE_RINGING);
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.lecture_play, imageOf(play));
        callState(activity, TelephonyManager.CALL_STATE_IDLE);
        assertTrue(player().isPlaying());
        assertEquals(R.drawable.lecture_pause, imageOf(play));

        answeredCall(activity);
        assertFalse(player().isPlaying());
        callState(activity, TelephonyManager.CALL_STATE_IDLE);
        assertTrue(player().isPlaying());
    }

    @Test
    public void fontButtons() throws Exception {
        putExpansionFile(LECTURE_MILLIS);
        LecturePlayerActivity activity = open("");
        assertFontButtons(activity);
    }

    @Test
    public void withoutTheExpansionFileAnAlertClosesThePlayer() {
        // obbDir() is called without putExpansionFile(), so no lecture file is present. The screen
        // then shows the waiting alert, and OK finishes it once the looper runs the click.
        obbDir();
        LecturePlayerActivity activity = open("");
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("강의 파일이 완전히 다운로드될 때까지 기다려 주세요.", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
