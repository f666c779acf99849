package com.cyberix.pattern500alite;

import static com.cyberix.pattern500alite.TestSupport.imageOf;
import static com.cyberix.pattern500alite.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TextView;

import com.cyberix.pattern500alite.control.ControlChooseActivity;
import com.cyberix.pattern500alite.lecture.LectureChooseActivity;
import com.cyberix.pattern500alite.option.OptionActivity;
import com.cyberix.pattern500alite.repeat.RepeatChooseActivity;
import com.cyberix.pattern500alite.test.TestChooseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class TabBarActivityTest {

    @Test
    public void fiveLabelledTabsEachOpenItsScreen() {
        TabBarActivity activity = Robolectric.buildActivity(TabBarActivity.class).setup().get();
        String[] labels = {"Lecture", "Repeat", "Test", "Control", "Option"};
        int[] icons = {R.drawable.tab_lecture, R.drawable.tab_repeat, R.drawable.tab_test,
                R.drawable.tab_control, R.drawable.tab_option};
        Class<?>[] screens = {LectureChooseActivity.class, RepeatChooseActivity.class,
                TestChooseActivity.class, ControlChooseActivity.class, OptionActivity.class};
        // Robolectric keeps the tabs in a TabHost of its own.
        TabHost host = activity.getTabHost();
        assertEquals(5, host.getChildCount());
        for (int i = 0; i < 5; i++) {
            View indicator = host.getChildAt(i);
            assertEquals(labels[i], ((TextView) indicator.findViewById(R.id.title)).getText().toString());
            assertEquals(icons[i], imageOf(indicator.findViewById(R.id.icon)));
            ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(host).getSpecByTag("tab" + labels[i]));
            assertEquals(screens[i].getName(), spec.getContentAsIntent().getComponent().getClassName());
        }
    }

    @Test
    public void keepScreenOnFollowsAutoLockOnResume() {
        prefs().edit().putBoolean("auto_lock", false).commit();
        ActivityController<TabBarActivity> controller = Robolectric.buildActivity(TabBarActivity.class).setup();
        int flags = controller.get().getWindow().getAttributes().flags;
        assertFalse((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        prefs().edit().putBoolean("auto_lock", true).commit();
        controller.pause().resume();
        flags = controller.get().getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
}
