package com.cyberix.pattern500alite.repeat;

import static com.cyberix.pattern500alite.TestSupport.app;
import static com.cyberix.pattern500alite.TestSupport.assertFontButtons;
import static com.cyberix.pattern500alite.TestSupport.callState;
import static com.cyberix.pattern500alite.TestSupport.imageOf;
import static com.cyberix.pattern500alite.TestSupport.isChosen;
import static com.cyberix.pattern500alite.TestSupport.prefs;
import static com.cyberix.pattern500alite.TestSupport.runUntil;
import static com.cyberix.pattern500alite.TestSupport.serviceForBind;
import static com.cyberix.pattern500alite.TestSupport.unplugHeadphones;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.cyberix.pattern500alite.R;
import com.cyberix.pattern500alite.db.RepeatDBAdapter;
import com.cyberix.pattern500alite.players.RepeatPlayerService;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RepeatPlayTest {
    private RepeatPlayerService service;

    /** Lecture 1, all sentences, played as RepeatChooseActivity's start sends it. */
    private RepeatPlayActivity open(int repeat, int speed) {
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
        Intent intent = new Intent(app(), RepeatPlayActivity.class).putExtra("START", 1).putExtra("END", 1)
                .putExtra("REPEAT", repeat).putExtra("TYPE", 0).putExtra("SPEED", speed);
        RepeatPlayActivity activity = Robolectric.buildActivity(RepeatPlayActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(RepeatPlayActivity activity) {
        return ((TextView) activity.findViewById(R.id.content)).getText().toString();
    }

    private static int count(int sentence) {
        RepeatDBAdapter db = new RepeatDBAdapter(app());
        db.open();
        int count = db.sentencesForLecture(1).get(sentence - 1).get("Repeat");
        db.close();
        return count;
    }

    @Test
    public void playsEachSentenceTheChosenNumberOfTimesThenStops() {
        prefs().edit().putString("RepeatGender", "f").commit();
        RepeatPlayActivity activity = open(2, 2);
        activity.findViewById(R.id.repeat_play).performClick();
        assertTrue(text(activity).startsWith("I'm reading a book.\n\n나는 책을 읽고 있어."));
        assertEquals(RawResourceDataSource.buildRawResourceUri(R.raw.fp01s01),
                service.player.player.getCurrentMediaItem().localConfiguration.uri);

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
        play.performClick();
        play.performClick();
        assertFalse(service.player.isPlaying());
        assertEquals(R.drawable.play_repeat, imageOf(play));
        play.performClick();
        assertTrue(service.player.isPlaying());
        assertEquals(R.drawable.pause_repeat, imageOf(play));

        activity.findViewById(R.id.next).performClick();
        assertTrue(text(activity).startsWith("I'm cooking dinner."));
        activity.findViewById(R.id.prev).performClick();
        assertTrue(text(activity).startsWith("I'm reading a book."));

        activity.findViewById(R.id.stop).performClick();
        assertFalse(service.player.isPlaying());
        assertEquals(activity.getString(R.string.repeat_default), text(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.selected_imageview).getVisibility());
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
        unplugHeadphones();
        assertFalse(service.player.isPlaying());
        assertEquals(R.drawable.play_repeat, imageOf(play));

        play.performClick();
        callState(activity, TelephonyManager.CALL_STATE_RINGING);
        assertFalse(service.player.isPlaying());
        callState(activity, TelephonyManager.CALL_STATE_IDLE);
        assertTrue(service.player.isPlaying());
        assertEquals(R.drawable.pause_repeat, imageOf(play));
    }

    @Test
    public void chosenMarkAddsAndRemovesTheShownSentence() {
        RepeatPlayActivity activity = open(3, 1);
        activity.findViewById(R.id.repeat_play).performClick();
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
        assertEquals(17f, ((TextView) activity.findViewById(R.id.content)).getTextSize(), 0.01);
    }

    @Test
    public void selectedWithNothingChosenShowsAlertThatCloses() {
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
