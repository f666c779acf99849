/*
 * Displays the drawable whose resource id arrives in the "content" extra, using the app menu image
 * when the extra is absent, and keeps the screen on while "auto_lock" is true or unset.
 */
package com.cyberix.pattern500alite.option;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cyberix.pattern500alite.R;

public class ShowImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout must be set before setGUI looks up the image view.
        setContentView(R.layout.show_image);
        setGUI();
    }

    private void setGUI() {
        ((ImageView) findViewById(R.id.content)).setImageResource(getIntent().getIntExtra("content",
                R.drawable.app_menu));
        /**
         * Sleep mode
         */
        if (getSharedPreferences("PatternPreferences", MODE_PRIVATE).getBoolean("auto_lock", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
