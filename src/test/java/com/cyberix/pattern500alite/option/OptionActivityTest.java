/*
 * Checks the Option tab and the screens it opens. The tab is built the way the tab screen builds
 * it, with the tab screen set as its parent. Each row click is followed by taking the next started
 * intent and building that screen, so the result can be checked on it. Choices are verified in
 * shared preferences or the databases, and the option screen is then refreshed through pause and
 * resume to show what it now displays. The test play screen confirms that the saved board colour
 * is applied.
 */
package com.cyberix.pattern500alite.option;

import static com.cyberix.pattern500alite.TestSupport.app;
import static com.cyberix.pattern500alite.TestSupport.forgetFileProviderFolders;
import static com.cyberix.pattern500alite.TestSupport.assertFontButtons;
import static com.cyberix.pattern500alite.TestSupport.imageOf;
import static com.cyberix.pattern500alite.TestSupport.isChosen;
import static com.cyberix.pattern500alite.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cyberix.pattern500alite.R;
import com.cyberix.pattern500alite.TabBarActivity;
import com.cyberix.pattern500alite.db.RepeatDBAdapter;
import com.cyberix.pattern500alite.db.SelectedDBAdapter;
import com.cyberix.pattern500alite.test.TestPlayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class OptionActivityTest {
    /**
     * Kept so keep-screen-on can be checked on the tab screen's window, where the option screen
     * applies it through its parent.
     */
    private TabBarActivity tabs;
    /**
     * Kept so tests can pause and resume the option screen after a chooser returns.
     */
    private ActivityController<OptionActivity> controller;

    /** The Option tab inside the tab screen, as the tab screen starts it. */
    private OptionActivity open() {
        tabs = Robolectric.buildActivity(TabBarActivity.class).setup().get();
        // The option activity is built from the "tabOption" tab's own content intent. Its parent
        // is set before setup(), so creation already sees the tab screen.
        ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(tabs.getTabHost()).getSpecByTag("tabOption"));
        controller = Robolectric.buildActivity(OptionActivity.class, spec.getContentAsIntent());
        shadowOf(controller.get()).setParent(tabs);
        return controller.setup().get();
    }

    /**
     * Builds the started screen from the intent the source actually sent, so any extras carry
     * over. The class check fails first if a different screen was opened.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean tabScreenKeptOn() {
        // True only while FLAG_KEEP_SCREEN_ON is set on the tab screen's window.
        return (tabs.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void boxesSaveTheirSettingsAndShowThemOnReturn() {
        OptionActivity activity = open();
        CheckBox autoLock = activity.findViewById(R.id.auto_lock_box);
        CheckBox sleepMode = activity.findViewById(R.id.sleep_mode_box);
        // Both boxes start checked on fresh preferences.
        assertTrue(autoLock.isChecked());
        assertTrue(sleepMode.isChecked());

        // Unchecking auto_lock stores false and clears keep-screen-on; checking it again stores
        // true and sets the flag. sleep_mode is only stored.
        autoLock.performClick();
        assertFalse(prefs().getBoolean("auto_lock", true));
        assertFalse(tabScreenKeptOn());
        autoLock.performClick();
        assertTrue(prefs().getBoolean("auto_lock", false));
        assertTrue(tabScreenKeptOn());
        sleepMode.performClick();
        assertFalse(prefs().getBoolean("sleep_mode", true));

        // A new tab screen and option screen read the saved values: auto lock checked, sleep mode
        // unchecked.
        activity = open();
        assertTrue(((CheckBox) activity.findViewById(R.id.auto_lock_box)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.sleep_mode_box)).isChecked());
    }

    @Test
    public void textRowsOpenTheirPagesWithFontButtons() {
        OptionActivity activity = open();
        // Each entry is {row id, title string, content string}. The page shows the title in its
        // top bar and the bullet-prefixed title in its title view.
        int[][] pages = {
                {R.id.why, R.string.why_title, R.string.why_content},
                {R.id.how_to_be_good, R.string.how_to_be_good_title, R.string.how_to_be_good_content},
                {R.id.one_year, R.string.one_year_title, R.string.one_year_content},
                {R.id.effective_learning, R.string.effective_learning_title, R.string.effective_learning_content}};
        ShowTextActivity page = null;
        for (int[] row : pages) {
            activity.findViewById(row[0]).performClick();
            page = follow(activity, ShowTextActivity.class);
            assertEquals(activity.getString(row[1]), text(page, R.id.top_bar));
            assertEquals("●    " + activity.getString(row[1]), text(page, R.id.title));
            assertEquals(activity.getString(row[2]), text(page, R.id.content));
        }
        // Font buttons are checked only on the last page opened. The content size is then expected
        // back at 17.
        assertFontButtons(page);
        assertEquals(17f, ((TextView) page.findViewById(R.id.content)).getTextSize(), 0.01);
    }

    @Test
    public void imageRowsAndAppInfo() {
        OptionActivity activity = open();
        activity.findViewById(R.id.author_mark).performClick();
        assertEquals(R.drawable.author_mark,
                imageOf(follow(activity, ShowImageActivity.class).findViewById(R.id.content)));
        activity.findViewById(R.id.app_menu).performClick();
        assertEquals(R.drawable.app_menu,
                imageOf(follow(activity, ShowImageActivity.class).findViewById(R.id.content)));

        // The version appears in the option row and, with a "Version " prefix, on the app info
        // screen.
        assertEquals("2.6.26", text(activity, R.id.ov_version_textview));
        activity.findViewById(R.id.app_info).performClick();
        assertEquals("Version 2.6.26", text(follow(activity, AppInfoActivity.class), R.id.app_version));
    }

    @Test
    public void boardColourIsSavedShownAndUsedByThePlayers() {
        OptionActivity activity = open();
        // The default label is White. Choosing the second row stores 1, closes the chooser, and
        // after pause and resume the label reads Green.
        assertEquals("White", text(activity, R.id.color_choose));
        activity.findViewById(R.id.color).performClick();
        PrefChooseActivity chooser = follow(activity, PrefChooseActivity.class);
        assertEquals(activity.getString(R.string.board_color), text(chooser, R.id.title));

        chooser.findViewById(R.id.second).performClick();
        assertEquals(1, prefs().getInt("blackboard_color", 0));
        assertTrue(chooser.isFinishing());
        controller.pause().resume();
        assertEquals("Green", text(activity, R.id.color_choose));

        // A test play screen for lecture 1 alone picks up the stored colour: a green background
        // with white text.
        Intent test = new Intent(app(), TestPlayActivity.class).putExtra("START", 1).putExtra("END", 1);
        TestPlayActivity board = Robolectric.buildActivity(TestPlayActivity.class, test).setup().get();
        assertEquals(activity.getResources().getColor(R.color.green),
                ((ColorDrawable) board.findViewById(R.id.contentBackground).getBackground()).getColor());
        assertEquals(activity.getResources().getColor(android.R.color.white),
                ((TextView) board.findViewById(R.id.content)).getCurrentTextColor());
    }

    @Test
    public void eachResetEmptiesOnlyItsOwnDataAfterItsConfirm() {
        // Seeds a play count for lecture 1, a repeat count for sentence 1 of lecture 1, and marks
        // that sentence as chosen. Each reset can then be seen to clear only its own data.
        RepeatDBAdapter repeat = new RepeatDBAdapter(app());
        repeat.open();
        repeat.incrementLecture(1);
        repeat.incrementSentence(1, 1);
        repeat.close();
        SelectedDBAdapter selected = new SelectedDBAdapter(app());
        selected.open();
        selected.add(1, 1);
        selected.close();

        OptionActivity activity = open();
        activity.findViewById(R.id.reset).performClick();
        PrefChooseActivity menu = follow(activity, PrefChooseActivity.class);
        assertEquals(activity.getString(R.string.reset_everything), text(menu, R.id.title));

        // No clears nothing. Yes on the first row clears only the lecture count. The second row
        // clears the sentence counts but keeps the chosen mark, and the third row clears the
        // chosen mark.
        answer(menu, R.id.first, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, counts()[0]);
        answer(menu, R.id.first, AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, counts()[0]);
        assertEquals(1, counts()[1]);
        assertTrue(isChosen(1, 1));

        answer(menu, R.id.second, AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, counts()[1]);
        assertTrue(isChosen(1, 1));
        answer(menu, R.id.third, AlertDialog.BUTTON_POSITIVE);
        assertFalse(isChosen(1, 1));
    }

    private static void answer(PrefChooseActivity menu, int row, int button) {
        menu.findViewById(row).performClick();
        // Each reset asks for confirmation in a dialog titled "Are you sure?". The looper is idled
        // after the button press so the posted handling runs before the databases are read.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lecture 1's repeat count and its first sentence's. */
    private static int[] counts() {
        RepeatDBAdapter db = new RepeatDBAdapter(app());
        db.open();
        // get(0) is the first sentence of lecture 1, and "Repeat" is its count.
        int[] counts = {db.lectures().get(1), db.sentencesForLecture(1).get(0).get("Repeat")};
        db.close();
        return counts;
    }

    @Test
    public void voiceChoiceIsSavedAndShown() {
        OptionActivity activity = open();
        // The default voice is male. The second row stores "f", closes the chooser, and after
        // resume the label shows female.
        assertEquals(activity.getString(R.string.male), text(activity, R.id.gender_choose));
        activity.findViewById(R.id.gender).performClick();
        GenderChooseActivity chooser = follow(activity, GenderChooseActivity.class);
        assertEquals(activity.getString(R.string.repeat_gender_title), text(chooser, R.id.top_bar));

        chooser.findViewById(R.id.second).performClick();
        assertEquals("f", prefs().getString("RepeatGender", ""));
        assertTrue(chooser.isFinishing());
        controller.pause().resume();
        assertEquals(activity.getString(R.string.female), text(activity, R.id.gender_choose));
    }

    @Test
    public void usageVideoRowOpensTheVideoThroughTheFileProvider() throws Exception {
        forgetFileProviderFolders();
        OptionActivity activity = open();
        activity.findViewById(R.id.usage_video).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("video/*", intent.getType());
        // The exact URI is the fileprovider authority, then the "pattern" path, then usage3.mp4.
        assertEquals("content://com.cyberix.pattern500alite.fileprovider/pattern/usage3.mp4",
                intent.getDataString());
    }
}
