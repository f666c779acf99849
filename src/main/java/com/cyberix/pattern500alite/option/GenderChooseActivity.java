/*
 * Offers two choices and saves the tapped one as the "RepeatGender" preference, "m" for the first
 * view and "f" for the second, then closes; OptionActivity reads that preference again in its
 * onResume to label its gender row.
 */
package com.cyberix.pattern500alite.option;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.cyberix.pattern500alite.R;

public class GenderChooseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_gender_choose);
        setupVariables();
        setupGUI();
    }

    /**
     * Click handler for both menu views; any other view id stores an empty string, which
     * OptionActivity's check treats as not "m" and so labels as female.
     */
    public void set(View v) {
        SharedPreferences.Editor editor = getSharedPreferences("PatternPreferences", MODE_PRIVATE).edit();
        String data = "";
        switch (v.getId()) {
            case R.id.first: // m
                data = "m";
                break;
            case R.id.second: // f
                data = "f";
                break;
        }
        editor.putString("RepeatGender", data);
        // commit writes synchronously, so the value is saved before finish returns to the caller,
        // whose onResume then reads it.
        editor.commit();
        this.finish();
    }

    private void setupGUI() {
        /**
         * Top bar
         */
        TextView topBar = (TextView) findViewById(R.id.top_bar);
        topBar.setText(R.string.repeat_gender_title);

        /**
         * Menu
         */
        ((TextView) findViewById(R.id.first)).setBackgroundResource(R.drawable.list_background);
        ((TextView) findViewById(R.id.first)).setText(R.string.male);
        ((TextView) findViewById(R.id.first)).setGravity(Gravity.LEFT);
        ((TextView) findViewById(R.id.second)).setBackgroundResource(R.drawable.list_background);
        ((TextView) findViewById(R.id.second)).setText(R.string.female);
        ((TextView) findViewById(R.id.second)).setGravity(Gravity.LEFT);
    }

    private void setupVariables() {

    }
}
