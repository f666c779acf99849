/*
 * Runs the repeat player screen against its bound service for the three sentences of lecture 1.
 * open() builds the sentence list the service needs, then the activity intent with the same repeat
 * count and speed. Tests drive play, pause, next, prev and stop, and read sentence repeat counts
 * from the database. They also check the gap between sentences through the player's private timer,
 * plus the notification, call listeners, chosen marks and the alert for an empty chosen set.
 */
package com.cyberix.pattern500alite.repeat;

import static com.cyberix.pattern500alite.TestSupport.answeredCall;
import static com.cyberix.pattern500alite.TestSupport.app;
import static com.cyberix.pattern500alite.TestSupport.assertFontButtons;
import static com.cyberix.pattern500alite.TestSupport.callListeners;
import static com.cyberix.pattern500alite.TestSupport.callState;
import static com.cyberix.pattern500alite.TestSupport.imageOf;
import static com.cyberix.pattern500alite.TestSupport.isChosen;
import static com.cyberix.pattern500alite.TestSupport.prefs;
import static com.cyberix.pattern500alite.TestSupport.runUntil;
import static com.cyberix.pattern500alite.TestSupport.serviceForBind;
import static com.cyberix.pattern500alite.TestSupport.unplugHeadphones;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.cyberix.pattern500alite.R;
import com.cyberix.pattern500alite.db.RepeatDBAdapter;
import com.cyberix.pattern500alite.players.RepeatPlayer;
import com.cyberix.pattern500alite.players.RepeatPlayerService;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RepeatPlayTest {
    /**
     * Replaced by each open(), so the tests follow the newest service and its player.
     */
    private RepeatPlayerService service;
    private ActivityController<RepeatPlayActivity> controller;

    /** Lecture 1, all sentences, played as RepeatChooseActivity's start sends it. */
    private RepeatPlayActivity open(int repeat, int speed) {
        // Each map names lecture 1 and one of sentences 1 to 3, with 1200 as both the male and
        // female clip length.
        ArrayList<Map<String, Integer>> sentences = new ArrayList<>();
        for (int s = 1; s <= 3; s++) {
            Map<String, Integer> map = new HashMap<>();
            map.put("Lecture", 1);
            map.put("Sentence", s);
            map.put("mLength", 1200);
            map.put("fLength", 1200);
            sentences.add(map);
        }
        service = serviceForBind(RepeatPlayerService.class, new Intent(app(), RepeatPlayerService.class)
                .putExtra("repeat", repeat).putExtra("speed", speed).putExtra("sentences", sentences));
        // TYPE 0 plays all sentences in the range, unlike TYPE 1 in the last test. START and END 1
        // keep it to lecture 1.
        Intent intent = new Intent(app(), RepeatPlayActivity.class).putExtra("START", 1).putExtra("END", 1)
                .putExtra("REPEAT", repeat).putExtra("TYPE", 0).putExtra("SPEED", speed);
        controller = Robolectric.buildActivity(RepeatPlayActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Whether the player waits out the gap after a sentence. */
    private boolean inGap() {
        try {
            // A non-null private timer marks a pending gap after a sentence. A reflection failure
            // is turned into a test failure instead of being handled.
            Field timer = RepeatPlayer.class.getDeclaredField("timer");
            timer.setAccessible(true);
            return timer.get(service.player) != null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String text(RepeatPlayActivity activity) {
        return ((TextView) activity.findViewById(R.id.content)).getText().toString();
    }

    private static int count(int sentence) {
        RepeatDBAdapter db = new RepeatDBAdapter(app());
        db.open();
        // Sentence numbers are 1-based, so sentence 1 reads index 0.
        int count = db.sentencesForLecture(1).get(sentence - 1).get("Repeat");
        db.close();
        return count;
    }

    @Test
    public void playsEachSentenceTheChosenNumberOfTimesThenStops() {
        // With the voice set to "f", the first media item is the female raw clip for lecture 1,
        // sentence 1.
        prefs().edit().putString("RepeatGender", "f").commit();
        RepeatPlayActivity activity = open(2, 2);
        activity.findViewById(R.id.repeat_play).performClick();
        assertTrue(text(activity).startsWith("I'm reading a book.\n\n나는 책을 읽고 있어."));
        assertEquals(RawResourceDataSource.buildRawResourceUri(R.raw.fp01s01),
                service.player.player.getCurrentMediaItem().localConfiguration.uri);

        // With repeat 2, sentence 2 appears only once sentence 1 has been counted twice. The run
        // ends on the default text, and every sentence has a count of 2.
        assertTrue(runUntil(() -> text(activity).startsWith("I'm cooking dinner."), 20000));
        assertEquals(2, count(1));
        assertTrue(runUntil(() -> text(activity).equals(activity.getString(R.string.repeat_default)), 30000));
        assertEquals(2, count(2));
        assertEquals(2, count(3));
    }

    @Test
    public void pauseResumeNextPreviousAndStop() {
        RepeatPlayActivity activity = open(3, 1);
        View play = activity.findViewById(R.id.repeat_play);
        // First click plays, second pauses, third resumes, and the icon follows each state.
        play.performClick();
        play.performClick();
        assertFalse(service.player.isPlaying());
        assertEquals(R.drawable.play_repeat, imageOf(play));
        play.performClick();
        assertTrue(service.player.isPlaying());
        assertEquals(R.drawable.pause_repeat, imageOf(play));

        // Next and prev change the shown sentence at once: sentence 2, then sentence 1.
        activity.findViewById(R.id.next).performClick();
        assertTrue(text(activity).startsWith("I'm cooking dinner."));
        activity.findViewById(R.id.prev).performClick();
        assertTrue(text(activity).startsWith("I'm reading a book."));

        // Stop resets the text to the default and hides the chosen mark.
        activity.findViewById(R.id.stop).performClick();
        assertFalse(service.player.isPlaying());
        assertEquals(activity.getString(R.string.repeat_default), text(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.selected_imageview).getVisibility());
    }

    @Test
    public void nextDuringTheGapPlaysTheNextSentenceTheChosenNumberOfTimes() {
        // Repeat 1 at speed 0. Once the gap after sentence 1 begins, next must show sentence 2 for
        // the whole 300 bound, play it once, and then move on to sentence 3.
        RepeatPlayActivity activity = open(1, 0);
        activity.findViewById(R.id.repeat_play).performClick();
        assertTrue(runUntil(this::inGap, 10000));
        activity.findViewById(R.id.next).performClick();
        assertFalse(runUntil(() -> !text(activity).startsWith("I'm cooking dinner."), 300));
        assertTrue(runUntil(() -> text(activity).startsWith("I'm waiting for the bus."), 20000));
        assertEquals(1, count(2));
    }

    @Test
    public void theNotificationFollowsEachNewPlayer() {
        RepeatPlayActivity activity = open(2, 2);
        View play = activity.findViewById(R.id.repeat_play);
        play.performClick();
        // After sentence 1 has been counted twice, pausing must take the service out of the
        // foreground.
        assertTrue(runUntil(() -> count(1) == 2, 20000));
        play.performClick();
        assertTrue(runUntil(() -> shadowOf(service).isForegroundStopped(), 2000));
    }

    @Test
    public void leavingReleasesTheCallListenerThenTheServiceItsPlayerAndNotification() throws Exception {
        RepeatPlayActivity activity = open(3, 1);
        View play = activity.findViewById(R.id.repeat_play);
        play.performClick();
        play.performClick();
        // One call listener exists while the screen lives, and destroying the screen removes it.
        // Notification 1 remains until the service's own onDestroy idles its player and cancels
        // it.
        assertEquals(1, callListeners(activity));
        controller.destroy();
        assertEquals(0, callListeners(activity));

        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(runUntil(() -> shadowOf(notifications).getNotification(1) != null, 5000));
        service.onDestroy();
        assertEquals(Player.STATE_IDLE, service.player.player.getPlaybackState());
        assertNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void playAfterStopStartsAgainAtTheFirstSentence() {
        RepeatPlayActivity activity = open(2, 2);
        View play = activity.findViewById(R.id.repeat_play);
        play.performClick();
        activity.findViewById(R.id.stop).performClick();
        play.performClick();
        assertTrue(text(activity).startsWith("I'm reading a book."));
        // Loaded when the service started, again after Stop, then for its second play.
        assertTrue(runUntil(() -> text(activity).startsWith("I'm cooking dinner."), 20000));
        assertEquals(3, count(1));
    }

    @Test
    public void pausesForUnpluggedHeadphonesAndForACall() {
        RepeatPlayActivity activity = open(3, 1);
        View play = activity.findViewById(R.id.repeat_play);
        play.performClick();
        // Same interruption rules as the lecture player: unplugging pauses, ringing pauses, idle
        // resumes, and an answered call pauses until idle.
        unplugHeadphones();
        assertFalse(service.player.isPlaying());
        assertEquals(R.drawable.play_repeat, imageOf(play));

        play.performClick();
        callState(activity, TelephonyManager.CALL_STATE_RINGING);
        assertFalse(service.player.isPlaying());
        callState(activity, TelephonyManager.CALL_STATE_IDLE);
        assertTrue(service.player.isPlaying());
        assertEquals(R.drawable.pause_repeat, imageOf(play));

        answeredCall(activity);
        assertFalse(service.player.isPlaying());
        callState(activity, TelephonyManager.CALL_STATE_IDLE);
        assertTrue(service.player.isPlaying());
    }

    @Test
    public void chosenMarkAddsAndRemovesTheShownSentence() {
        RepeatPlayActivity activity = open(3, 1);
        activity.findViewById(R.id.repeat_play).performClick();
        // After next the mark acts on sentence 2, so each click toggles whether lecture 1,
        // sentence 2 is chosen, and the icon follows.
        activity.findViewById(R.id.next).performClick();
        View mark = activity.findViewById(R.id.selected_imageview);

        mark.performClick();
        assertTrue(isChosen(1, 2));
        assertEquals(R.drawable.ic_selected, imageOf(mark));
        mark.performClick();
        assertFalse(isChosen(1, 2));
        assertEquals(R.drawable.ic_unselected, imageOf(mark));
    }

    @Test
    public void fontButtons() {
        RepeatPlayActivity activity = open(3, 1);
        assertFontButtons(activity);
        // After the font-button checks the content size is expected back at 17.
        assertEquals(17f, ((TextView) activity.findViewById(R.id.content)).getTextSize(), 0.01);
    }

    @Test
    public void selectedWithNothingChosenShowsAlertThatCloses() {
        // No service is prepared here. TYPE 1 asks for chosen sentences in lectures 1 to 2 while
        // none are chosen, so the no-selection alert shows, and OK finishes the screen.
        Intent intent = new Intent(app(), RepeatPlayActivity.class).putExtra("START", 1).putExtra("END", 2)
                .putExtra("TYPE", 1);
        RepeatPlayActivity activity = Robolectric.buildActivity(RepeatPlayActivity.class, intent).setup().get();
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.no_selected), shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
