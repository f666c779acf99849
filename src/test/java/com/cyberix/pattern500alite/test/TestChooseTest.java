/*
 * Drives TestChooseActivity under Robolectric and checks that its start button opens
 * TestPlayActivity with START, END, TYPE and SPEED extras taken from the two wheels and the two
 * option rows. The first test moves the start wheel, picks the selected and fast options, and
 * reads the intent that was sent. The other two tests hand the same activity to shared checks in
 * TestSupport.
 */
package com.cyberix.pattern500alite.test;

import static com.cyberix.pattern500alite.TestSupport.assertSegmentsMoveTheirHighlight;
import static com.cyberix.pattern500alite.TestSupport.assertWheelsStayInRangeAndEndFollowsStart;
import static com.cyberix.pattern500alite.TestSupport.drag;
import static com.cyberix.pattern500alite.TestSupport.wheelShows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cyberix.pattern500alite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestChooseTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own freshly set-up, visible
     * activity.
     */
    private final TestChooseActivity activity =
            Robolectric.buildActivity(TestChooseActivity.class).setup().visible().get();

    @Test
    public void startSendsTheChosenRangeTypeAndSpeed() {
        assertEquals("2", wheelShows(activity, R.id.start));
        assertEquals("2", wheelShows(activity, R.id.end));

        // After this drag the sent intent carries START 1 while END stays 2, as the asserts below
        // expect.
        drag(activity.findViewById(R.id.start), 60);
        activity.findViewById(R.id.selected).performClick();
        activity.findViewById(R.id.fast).performClick();
        activity.findViewById(R.id.start_button).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TestPlayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("START", 0));
        assertEquals(2, intent.getIntExtra("END", 0));
        // Clicking selected gives TYPE 1 and clicking fast gives SPEED 2.
        assertEquals(1, intent.getIntExtra("TYPE", -1));
        assertEquals(2, intent.getIntExtra("SPEED", -1));
    }

    @Test
    public void wheelsStayInRangeAndEndFollowsStart() {
        assertWheelsStayInRangeAndEndFollowsStart(activity);
    }

    @Test
    public void segmentsMoveTheirHighlight() {
        assertSegmentsMoveTheirHighlight(activity);
    }
}
