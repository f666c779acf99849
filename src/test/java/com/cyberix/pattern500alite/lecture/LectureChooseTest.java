/*
 * Drives the lecture list screen end to end through Robolectric and checks the intents it starts.
 * The list holds a how-to row, the lecture rows and a trailing row. Typing in the search box
 * filters it, and the cancel button restores it. Each test opens a fresh screen with open(), then
 * reads rows straight from the list's adapter. Progress and last-played state are seeded in the
 * repeat database and preferences before the screen is built, because the rows take them from
 * there.
 */
package com.cyberix.pattern500alite.lecture;

import static com.cyberix.pattern500alite.TestSupport.app;
import static com.cyberix.pattern500alite.TestSupport.forgetFileProviderFolders;
import static com.cyberix.pattern500alite.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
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
public class LectureChooseTest {

    /**
     * setup() takes the activity through create, start and resume, so the list and its adapter
     * exist when the helpers read them.
     */
    private static LectureChooseActivity open() {
        return Robolectric.buildActivity(LectureChooseActivity.class).setup().get();
    }

    private static ListView list(LectureChooseActivity activity) {
        return activity.findViewById(R.id.lecture_choose);
    }

    /**
     * Builds the row from the adapter with no view to recycle, so it shows the adapter's current
     * data even though no layout pass has run.
     */
    private static View row(LectureChooseActivity activity, int position) {
        return list(activity).getAdapter().getView(position, null, list(activity));
    }

    private static String title(LectureChooseActivity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.lecture_title)).getText().toString();
    }

    /**
     * Passes the position as both position and id with a null view, so the screen's item listener
     * has to work from the position alone.
     */
    private static void click(LectureChooseActivity activity, int position) {
        list(activity).performItemClick(null, position, position);
    }

    @Test
    public void listsLecturesSearchesAndOpensTheChosenLecture() {
        LectureChooseActivity activity = open();
        // 22 rows: row 0 is the usage-video row, rows 1 to 20 are lectures 1 to 20, and row 21 has
        // an empty title. A lecture row's position therefore equals its lecture number, which the
        // later clicks on rows 1 and 3 rely on.
        assertEquals(22, list(activity).getAdapter().getCount());
        assertEquals("어플 사용법 동영상 보기", title(activity, 0));
        assertEquals("1", ((TextView) row(activity, 1).findViewById(R.id.lecture_number)).getText().toString());
        assertEquals("I'm ~ing", title(activity, 1));
        assertEquals("Thank you for ~", title(activity, 20));
        assertEquals("", title(activity, 21));

        ((EditText) activity.findViewById(R.id.lc_search_edittext)).setText("Swim");
        assertEquals(2, list(activity).getAdapter().getCount());
        assertEquals("I'm going to ~", title(activity, 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lc_cancel_search).getVisibility());

        // The filtered row 0 opens lecture 2, not lecture 0. The keyword reaches the player
        // lowercased as "swim", so the typed case is folded before it is sent.
        click(activity, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LecturePlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("LECTURENUM", 0));
        assertEquals("swim", intent.getStringExtra("searchKeyword"));

        // Cancel brings back all 22 rows and hides itself. Row 1 then opens lecture 1 again, so
        // positions map back to lecture numbers.
        activity.findViewById(R.id.lc_cancel_search).performClick();
        assertEquals(22, list(activity).getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.lc_cancel_search).getVisibility());
        click(activity, 1);
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("LECTURENUM", 0));
    }

    @Test
    public void lectureThreeAsksToBuyAndBuyOpensTheStorePage() {
        LectureChooseActivity activity = open();
        // Lecture 3 starts no activity and shows the purchase dialog instead.
        click(activity, 3);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("3과 부터는 유료버전을 구입하셔야 합니다", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button's work is posted to the main looper, so the looper is idled before
        // the store intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.cyberix.pattern500a",
                store.getDataString());
    }

    @Test
    public void howToRowOpensTheUsageVideoThroughTheFileProvider() throws Exception {
        // Called before the screen opens, as the option screen's usage-video test also does, ahead
        // of the content URI being built.
        forgetFileProviderFolders();
        LectureChooseActivity activity = open();
        click(activity, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("video/*", intent.getType());
        assertEquals("content", intent.getData().getScheme());
        assertEquals("com.cyberix.pattern500alite.fileprovider", intent.getData().getAuthority());
        assertTrue(intent.getData().getPath().endsWith("/usage3.mp4"));
    }

    @Test
    public void rowsShowProgressTintAndTheLastPlayedLecture() {
        // Lecture 1 gets a best mark of 100 and lecture 2 gets 50, lecture 3 gets none, and "Last"
        // is set to 2. All of this is written before open(), so the adapter reads it when the
        // screen is created.
        RepeatDBAdapter db = new RepeatDBAdapter(app());
        db.open();
        db.setPerm(1, 100);
        db.setPerm(2, 50);
        db.close();
        prefs().edit().putInt("Last", 2).commit();
        LectureChooseActivity activity = open();

        // Traces the tint rule: row 1 at 100 gets the full tint, row 2 at 50 gets the half tint,
        // and row 3 with no mark gets the plain list background.
        assertEquals(R.drawable.list_full_tint_background,
                shadowOf(row(activity, 1).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.list_half_tint_background,
                shadowOf(row(activity, 2).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.list_background,
                shadowOf(row(activity, 3).getBackground()).getCreatedFromResId());
        // Only the row for the lecture stored under "Last", row 2 here, gets the last colour on
        // its marker; row 1 gets a different colour.
        int last = activity.getResources().getColor(R.color.last);
        assertEquals(last, ((ColorDrawable) row(activity, 2).findViewById(R.id.last_lecture).getBackground()).getColor());
        assertTrue(last != ((ColorDrawable) row(activity, 1).findViewById(R.id.last_lecture).getBackground()).getColor());
    }
}
