package com.cyberix.pattern500alite.control;

import static com.cyberix.pattern500alite.TestSupport.app;
import static com.cyberix.pattern500alite.TestSupport.imageOf;
import static com.cyberix.pattern500alite.TestSupport.isChosen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyberix.pattern500alite.R;
import com.cyberix.pattern500alite.db.RepeatDBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ControlTest {

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsRepeatCountsAndTogglesChosenSentences() {
        RepeatDBAdapter db = new RepeatDBAdapter(app());
        db.open();
        db.incrementLecture(1);
        db.incrementLecture(1);
        db.incrementSentence(1, 2);
        db.close();

        ControlChooseActivity lectures = Robolectric.buildActivity(ControlChooseActivity.class).setup().get();
        ListView lectureList = lectures.findViewById(R.id.control_choose);
        assertEquals("How to Use Control", ((TextView) row(lectureList, 0)).getText().toString());
        assertEquals("I'm ~ing", text(row(lectureList, 1), R.id.control_sentence));
        assertEquals("2", text(row(lectureList, 1), R.id.control_repeat));
        assertEquals("0", text(row(lectureList, 2), R.id.control_repeat));

        lectureList.performItemClick(null, 1, 1);
        Intent intent = shadowOf(lectures).getNextStartedActivity();
        assertEquals(ControlSentenceActivity.class.getName(), intent.getComponent().getClassName());
        ControlSentenceActivity sentences =
                Robolectric.buildActivity(ControlSentenceActivity.class, intent).setup().get();
        assertEquals("Lecture 1", ((TextView) sentences.findViewById(R.id.top_bar)).getText().toString());
        ListView list = sentences.findViewById(R.id.control_sentence);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("I'm cooking dinner.", text(row(list, 1), R.id.control_sentence));
        assertEquals("1", text(row(list, 1), R.id.control_repeat));
        assertEquals("0", text(row(list, 0), R.id.control_repeat));

        list.performItemClick(null, 1, 1);
        assertTrue(isChosen(1, 2));
        assertEquals(R.drawable.selected, imageOf(row(list, 1).findViewById(R.id.selected_button)));
        assertEquals(R.drawable.unselected, imageOf(row(list, 0).findViewById(R.id.selected_button)));
        list.performItemClick(null, 1, 1);
        assertFalse(isChosen(1, 2));
        assertEquals(R.drawable.unselected, imageOf(row(list, 1).findViewById(R.id.selected_button)));
    }

    @Test
    public void firstRowOpensTheTwoHelpPages() {
        ControlChooseActivity lectures = Robolectric.buildActivity(ControlChooseActivity.class).setup().get();
        ((ListView) lectures.findViewById(R.id.control_choose)).performItemClick(null, 0, 0);
        Intent intent = shadowOf(lectures).getNextStartedActivity();
        ShowImageActivity help = Robolectric.buildActivity(ShowImageActivity.class, intent).setup().get();
        View image = help.findViewById(R.id.content);
        assertEquals(R.drawable.control_help_1, imageOf(image));

        help.findViewById(R.id.forward).performClick();
        assertEquals(R.drawable.control_help_2, imageOf(image));
        help.findViewById(R.id.back).performClick();
        assertEquals(R.drawable.control_help_1, imageOf(image));
    }

    @Test
    public void lectureThreeShowsThePaidNotice() {
        ControlChooseActivity lectures = Robolectric.buildActivity(ControlChooseActivity.class).setup().get();
        ((ListView) lectures.findViewById(R.id.control_choose)).performItemClick(null, 3, 3);
        assertNull(shadowOf(lectures).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("3과 부터는 유료버전을 구입하셔야 합니다", shadowOf(dialog).getMessage().toString());
    }
}
