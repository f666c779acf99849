package com.cyberix.pattern500alite.test;

import static com.cyberix.pattern500alite.TestSupport.drag;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.cyberix.pattern500alite.R;
import com.mimerex.pickerview.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestChooseTest {
    private final TestChooseActivity activity =
            Robolectric.buildActivity(TestChooseActivity.class).setup().visible().get();

    private WheelView wheel(int id) {
        return activity.findViewById(id);
    }

    /** The number the wheel shows in its middle row. */
    private String shown(int id) {
        return ((TextView) wheel(id).getChildAt(1)).getText().toString();
    }

    @Test
    public void startSendsTheChosenRangeTypeAndSpeed() {
        assertEquals("2", shown(R.id.start));
        assertEquals("2", shown(R.id.end));

        activity.findViewById(R.id.selected).performClick();
        activity.findViewById(R.id.fast).performClick();
        activity.findViewById(R.id.start_button).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TestPlayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("START", 0));
        assertEquals(2, intent.getIntExtra("END", 0));
        assertEquals(1, intent.getIntExtra("TYPE", -1));
        assertEquals(2, intent.getIntExtra("SPEED", -1));
    }

    @Test
    public void wheelsStayInRangeAndEndFollowsStart() {
        drag(wheel(R.id.start), 200);
        assertEquals("1", shown(R.id.start));
        drag(wheel(R.id.end), 60);
        assertEquals("1", shown(R.id.end));

        drag(wheel(R.id.start), -60);
        assertEquals("2", shown(R.id.start));
        assertEquals("2", shown(R.id.end));
    }

    @Test
    public void segmentsMoveTheirHighlight() {
        int white = activity.getResources().getColor(android.R.color.white);
        int plain = activity.getResources().getColor(R.color.default_top);
        TextView all = activity.findViewById(R.id.all);
        TextView selected = activity.findViewById(R.id.selected);
        TextView normal = activity.findViewById(R.id.normal);
        TextView slow = activity.findViewById(R.id.slow);
        assertEquals(white, all.getCurrentTextColor());
        assertEquals(white, normal.getCurrentTextColor());

        selected.performClick();
        slow.performClick();
        assertEquals(plain, all.getCurrentTextColor());
        assertEquals(white, selected.getCurrentTextColor());
        assertEquals(plain, normal.getCurrentTextColor());
        assertEquals(white, slow.getCurrentTextColor());
    }
}
