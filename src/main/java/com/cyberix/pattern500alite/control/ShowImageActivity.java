/*
 * Shows one of two help images full screen with no title bar. back and forward set imageNum and
 * redraw through setImage.
 */
package com.cyberix.pattern500alite.control;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cyberix.pattern500alite.R;

public class ShowImageActivity extends Activity {
    private int imageNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.show_control_image);
        // The screen is kept on when the stored auto_lock preference is true. That is also the
        // case when the key has never been written, since the default is true.
        SharedPreferences prefs = getSharedPreferences("PatternPreferences", MODE_PRIVATE);
        if(prefs.getBoolean("auto_lock", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        imageNum = 1;
        setImage();
    }

    public void back(View v) {
        imageNum = 1;
        setImage();
    }

    public void forward(View v) {
        imageNum = 2;
        setImage();
    }

    /**
     * Any imageNum other than 1 shows the second image, so forward always lands on control_help_2.
     */
    private void setImage() {
        ((ImageView) findViewById(R.id.content)).setImageResource(
                imageNum == 1 ? R.drawable.control_help_1 : R.drawable.control_help_2);
    }
}
