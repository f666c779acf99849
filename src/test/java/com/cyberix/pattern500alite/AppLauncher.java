package com.cyberix.pattern500alite;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start, with Robolectric as its Android host (README: mvn -B test -Dtest=AppLauncher).
 * It starts the activity that the manifest marks as launcher, grants the storage permissions,
 * runs the service the app starts, presses OK on the download notice, taps the start button and
 * prints the activity that then shows with the texts on its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity main = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        Intent serviceIntent = shadowOf(app).getNextStartedService();
        if (serviceIntent != null) {
            Service service = Robolectric.buildService(
                    Class.forName(serviceIntent.getComponent().getClassName()).asSubclass(Service.class),
                    serviceIntent).create().startCommand(0, 1).get();
            System.out.println("Service " + service.getClass().getSimpleName()
                    + (shadowOf(service).isStoppedBySelf() ? " stopped itself" : " runs"));
        }

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        main.findViewById(R.id.start).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Activity shown = start(shadowOf(main).getNextStartedActivity());
        System.out.println("Showing " + shown.getClass().getName());
        // Robolectric keeps a tab activity's tabs in a TabHost of its own, outside the layout.
        printTexts(shown instanceof TabActivity
                ? ((TabActivity) shown).getTabHost() : shown.getWindow().getDecorView());
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
