/*
 * Shows a title-less screen with the installed package's version name and, when the shared
 * "auto_lock" preference is true or was never saved, keeps the screen on while it is visible.
 */
package com.cyberix.pattern500alite.option;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cyberix.pattern500alite.R;

public class AppInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features can no longer be requested once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.app_info);
        /**
         * GUI
         */
        setupGUI();
    }

    /**
     * GUI
     */
    private void setupGUI() {
        /**
         * Version number
         */
        try {
            TextView version = (TextView) findViewById(R.id.app_version);
            // If the package lookup throws, the stack trace is printed and the version view keeps
            // whatever text the layout gave it.
            String versionText = "Version "
                    + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            version.setText(versionText);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        /**
         * Sleep mode
         */
        if (getSharedPreferences("PatternPreferences", MODE_PRIVATE).getBoolean("auto_lock", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
