/*
 * Opens TestPlayActivity for lecture 1 with the extras the choose screen sends, then presses its
 * buttons and polls the looper through runUntil while watching the content text. Lecture 1 is
 * expected to hold the three Korean lines and their English lines listed below. The tests cover
 * the play order, pause, resume and end, pausing for unplugged headphones and phone calls,
 * removing the call listener on destroy, the chosen mark, the font buttons, and the alert shown
 * when TYPE 1 finds nothing chosen. Private player state is read by reflection to catch the gap
 * before a Korean line is shown.
 */
package com.cyberix.pattern500alite.test;

import static com.cyberix.pattern500alite.TestSupport.answeredCall;
import static com.cyberix.pattern500alite.TestSupport.app;
import static com.cyberix.pattern500alite.TestSupport.assertFontButtons;
import static com.cyberix.pattern500alite.TestSupport.callListeners;
import static com.cyberix.pattern500alite.TestSupport.callState;
import static com.cyberix.pattern500alite.TestSupport.imageOf;
import static com.cyberix.pattern500alite.TestSupport.isChosen;
import static com.cyberix.pattern500alite.TestSupport.runUntil;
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
import com.cyberix.pattern500alite.players.TestPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class TestPlayTest {
    /**
     * The two lists run in parallel: ENGLISH.get(i) is the line shown after KOREAN.get(i), and the
     * first test relies on that index match.
     */
    private static final List<String> ENGLISH = Arrays.asList(
            "I'm reading a book.", "I'm cooking dinner.", "I'm waiting for the bus.");
    private static final List<String> KOREAN = Arrays.asList(
            "나는 책을 읽고 있어.", "나는 저녁을 요리하고 있어.", "나는 버스를 기다리고 있어.");

    /**
     * Set by open, so a test can drive the lifecycle further, as closingStopsListeningForCalls
     * does with destroy.
     */
    private ActivityController<TestPlayActivity> controller;

    /** Lecture 1, as TestChooseActivity's start sends it. */
    private TestPlayActivity open(int type) {
        // START and END are both 1, so only lecture 1 plays; type 0 plays every sentence, and type
        // 1 plays only chosen ones, which with none chosen brings up the alert tested last.
        Intent intent = new Intent(app(), TestPlayActivity.class).putExtra("START", 1).putExtra("END", 1)
                .putExtra("TYPE", type).putExtra("SPEED", 2);
        controller = Robolectric.buildActivity(TestPlayActivity.class, intent).setup();
        return controller.get();
    }

    private static String text(TestPlayActivity activity) {
        return ((TextView) activity.findViewById(R.id.content)).getText().toString();
    }

    @Test
    public void showsEachKoreanThenItsEnglishUntilAllAreDone() {
        TestPlayActivity activity = open(0);
        // Pressing start shows a Korean line right away, before any polling.
        activity.findViewById(R.id.start_button).performClick();
        String firstKorean = text(activity);
        assertTrue(KOREAN.contains(firstKorean));

        // A LinkedHashSet keeps the order of first sight and drops repeats, so each text is
        // counted once however many polls see it.
        Set<String> shown = new LinkedHashSet<>();
        assertTrue(runUntil(() -> {
            shown.add(text(activity));
            return text(activity).equals(activity.getString(R.string.test_default));
        }, 30000));
        // order.get(0) is the first Korean line, so order.get(1) must be its English line.
        List<String> order = Arrays.asList(shown.toArray(new String[0]));
        assertEquals(ENGLISH.get(KOREAN.indexOf(firstKorean)), order.get(1));
        // Seven texts are the three Korean lines, the three English lines and the default text
        // shown at the end.
        assertEquals(7, order.size());
        assertTrue(order.containsAll(ENGLISH));
        assertTrue(order.containsAll(KOREAN));
    }

    @Test
    public void pauseResumeAndEnd() {
        TestPlayActivity activity = open(0);
        activity.findViewById(R.id.start_button).performClick();
        View pause = activity.findViewById(R.id.test_play);

        // Pausing swaps the icon to the play image and freezes the text: runUntil returning false
        // means the text never changed within the limit.
        pause.performClick();
        assertEquals(R.drawable.test_play, imageOf(pause));
        String paused = text(activity);
        assertFalse(runUntil(() -> !text(activity).equals(paused), 3000));
        // Resuming restores the pause icon, and playback goes on to an English line.
        pause.performClick();
        assertEquals(R.drawable.test_pause, imageOf(pause));
        assertTrue(runUntil(() -> ENGLISH.contains(text(activity)), 5000));

        // End puts back the default text at once and hides the chosen mark.
        activity.findViewById(R.id.end).performClick();
        assertEquals(activity.getString(R.string.test_default), text(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.selected_imageview).getVisibility());
    }

    /** Whether the player waits to show the next Korean line, as it does once an English clip ends. */
    private static boolean koreanLineWaits(TestPlayActivity activity) {
        try {
            // Reads the activity's private player, then that player's koreanTimer; a non-null
            // timer means the next Korean line is scheduled but not yet shown.
            Field player = TestPlayActivity.class.getDeclaredField("player");
            Field koreanTimer = TestPlayer.class.getDeclaredField("koreanTimer");
            player.setAccessible(true);
            koreanTimer.setAccessible(true);
            return koreanTimer.get(player.get(activity)) != null;
        } catch (ReflectiveOperationException e) {
            // A renamed or removed field turns into a test failure instead of a silent false.
            throw new AssertionError(e);
        }
    }

    @Test
    public void endWhileTheNextKoreanLineWaitsKeepsTheDefaultText() {
        TestPlayActivity activity = open(0);
        activity.findViewById(R.id.start_button).performClick();
        assertTrue(runUntil(() -> koreanLineWaits(activity), 10000));
        activity.findViewById(R.id.end).performClick();
        String ended = activity.getString(R.string.test_default);
        // The pending timer must not put a Korean line back after end, so the text has to stay the
        // default for the whole limit.
        assertFalse(runUntil(() -> !text(activity).equals(ended), 2000));
        // After end the play and pause button no longer takes clicks.
        assertFalse(activity.findViewById(R.id.test_play).isClickable());
    }

    @Test
    public void pausesForUnpluggedHeadphonesAndForACall() {
        TestPlayActivity activity = open(0);
        activity.findViewById(R.id.start_button).performClick();
        // Unplugging headphones pauses playback just as the pause button does.
        unplugHeadphones();
        View pause = activity.findViewById(R.id.test_play);
        assertEquals(R.drawable.test_play, imageOf(pause));
        String paused = text(activity);
        assertFalse(runUntil(() -> !text(activity).equals(paused), 3000));

        // Playback is resumed first, so the ringing call has something to pause and the idle state
        // can resume it.
        pause.performClick();
        callState(activity, TelephonyManager.CALL_STATE_RINGING);
        assertEquals(R.drawable.test_play, imageOf(pause));
        callState(activity, TelephonyManager.CALL_STATE_IDLE);
        assertEquals(R.drawable.test_pause, imageOf(pause));
        assertTrue(runUntil(() -> ENGLISH.contains(text(activity)), 5000));

        // An answered call pauses as well, and going back to idle resumes again.
        answeredCall(activity);
        assertEquals(R.drawable.test_play, imageOf(pause));
        callState(activity, TelephonyManager.CALL_STATE_IDLE);
        assertEquals(R.drawable.test_pause, imageOf(pause));
    }

    @Test
    public void closingStopsListeningForCalls() throws Exception {
        TestPlayActivity activity = open(0);
        // Setup registers exactly one call listener, and destroy must remove it.
        assertEquals(1, callListeners(activity));
        controller.destroy();
        assertEquals(0, callListeners(activity));
    }

    @Test
    public void chosenMarkTogglesTheShownSentence() {
        TestPlayActivity activity = open(0);
        activity.findViewById(R.id.start_button).performClick();
        // The line's 1-based place in KOREAN is taken as its sentence number in lecture 1.
        int sentence = KOREAN.indexOf(text(activity)) + 1;
        View mark = activity.findViewById(R.id.selected_imageview);

        // Each click flips the stored choice for lecture 1 and that sentence and swaps the mark's
        // image to match.
        mark.performClick();
        assertTrue(isChosen(1, sentence));
        assertEquals(R.drawable.ic_selected, imageOf(mark));
        mark.performClick();
        assertFalse(isChosen(1, sentence));
        assertEquals(R.drawable.ic_unselected, imageOf(mark));
    }

    @Test
    public void fontButtons() {
        TestPlayActivity activity = open(0);
        assertFontButtons(activity);
        // After the shared font button checks, the content text size is expected to be 17.
        assertEquals(17f, ((TextView) activity.findViewById(R.id.content)).getTextSize(), 0.01);
    }

    @Test
    public void selectedWithNothingChosenShowsAlertThatCloses() {
        // With TYPE 1 and nothing chosen, opening the screen brings up the no_selected alert at
        // once.
        TestPlayActivity activity = open(1);
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.no_selected), shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the button click, so the activity is
        // already finishing when it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
