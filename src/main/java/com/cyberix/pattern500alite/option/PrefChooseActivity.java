/*
 * Serves two menus from one layout, chosen by the "color" extra: a blackboard color picker that
 * stores a color constant under "blackboard_color" and closes, or a reset menu whose three rows
 * each call a removal or reset method on a database adapter after an OK confirmation.
 * setupVariable reads the extra before setupGUI labels the three rows, and set branches on the
 * same flag when a row is tapped.
 */
package com.cyberix.pattern500alite.option;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cyberix.pattern500alite.R;
import com.cyberix.pattern500alite.db.RepeatDBAdapter;
import com.cyberix.pattern500alite.db.SelectedDBAdapter;
import com.cyberix.pattern500alite.utils.Constants;

public class PrefChooseActivity extends Activity {

    /**
     * True for the color picker, false for the reset menu; fixed for the life of the activity.
     */
    private boolean color;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pref_choose);
        setupVariable();
        setupGUI();
    }

    /**
     * Click handler for all three rows; in color mode it saves at once, in reset mode it acts only
     * after the user confirms.
     */
    public void set(final View v) {
        if (color) {
            final int data;
            switch (v.getId()) {
                case R.id.first:
                    data = Constants.COLOR_WHITE;
                    break;
                case R.id.second:
                    data = Constants.COLOR_GREEN;
                    break;
                case R.id.third:
                    data = Constants.COLOR_PINK;
                    break;
                // Unknown ids fall back to white, the same default OptionActivity uses when it
                // reads the preference.
                default:
                    data = Constants.COLOR_WHITE;
            }
            SharedPreferences.Editor editor = getSharedPreferences("PatternPreferences", MODE_PRIVATE).edit();
            editor.putInt("blackboard_color", data);
            // commit writes synchronously before finish, so OptionActivity's onResume reads the
            // new color.
            editor.commit();
            PrefChooseActivity.this.finish();
        } else {
            // The listener runs only after the dialog's OK press, so it switches on this captured
            // id.
            final int viewId = v.getId();
            new AlertDialog.Builder(this)
                    .setTitle("Are you sure?")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Each adapter is opened, used for one call and closed within its
                            // case; the activity stays open after a reset, so several resets can
                            // be made in a row.
                            switch (viewId) {
                                case R.id.first:
                                    RepeatDBAdapter repeatDBAdapter = new RepeatDBAdapter(PrefChooseActivity.this);
                                    repeatDBAdapter.open();
                                    repeatDBAdapter.removeAllLecture();
                                    repeatDBAdapter.close();
                                    break;
                                case R.id.second:
                                    // Sentences are cleared through a RepeatDBAdapter as well,
                                    // with a different removal call than the lecture row.
                                    RepeatDBAdapter stmDBAdapter = new RepeatDBAdapter(PrefChooseActivity.this);
                                    stmDBAdapter.open();
                                    stmDBAdapter.removeAllSentences();
                                    stmDBAdapter.close();
                                    break;
                                case R.id.third:
                                    SelectedDBAdapter selectedDBAdapter = new SelectedDBAdapter(PrefChooseActivity.this);
                                    selectedDBAdapter.open();
                                    selectedDBAdapter.reset();
                                    selectedDBAdapter.close();
                                    break;
                            }
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        }
    }

    private void setupVariable() {
        // Defaults to true, so a launch without the extra opens the color picker.
        color = getIntent().getBooleanExtra("color", true);
    }

    private void setupGUI() {
        // The color rows show their own color as background with right-aligned labels, while the
        // reset rows use the list background with left-aligned text.
        if (color) { // color
            /**
             * Top bar
             */
            TextView topBar = (TextView) findViewById(R.id.title);
            topBar.setText(R.string.board_color);

            /**
             * Menu
             */
            ((TextView) findViewById(R.id.first)).setBackgroundColor(getResources().getColor(R.color.white));
            ((TextView) findViewById(R.id.first)).setText("White");
            ((TextView) findViewById(R.id.first)).setGravity(Gravity.RIGHT);
            ((TextView) findViewById(R.id.second)).setBackgroundColor(getResources().getColor(R.color.green));
            ((TextView) findViewById(R.id.second)).setText("Green");
            ((TextView) findViewById(R.id.second)).setGravity(Gravity.RIGHT);
            ((TextView) findViewById(R.id.third)).setBackgroundColor(getResources().getColor(R.color.pink));
            ((TextView) findViewById(R.id.third)).setText("Pink");
            ((TextView) findViewById(R.id.third)).setGravity(Gravity.RIGHT);
        } else { // reset
            /**
             * Top bar
             */
            TextView topBar = (TextView) findViewById(R.id.title);
            topBar.setText(R.string.reset_everything);

            /**
             * Menu
             */
            ((TextView) findViewById(R.id.first)).setBackgroundResource(R.drawable.list_background);
            ((TextView) findViewById(R.id.first)).setText("강의 반복 횟수 초기화");
            ((TextView) findViewById(R.id.first)).setGravity(Gravity.LEFT);
            ((TextView) findViewById(R.id.second)).setBackgroundResource(R.drawable.list_background);
            ((TextView) findViewById(R.id.second)).setText("문장 반복 횟수 초기화");
            ((TextView) findViewById(R.id.second)).setGravity(Gravity.LEFT);
            ((TextView) findViewById(R.id.third)).setBackgroundResource(R.drawable.list_background);
            ((TextView) findViewById(R.id.third)).setText("선택 문장 초기화");
            ((TextView) findViewById(R.id.third)).setGravity(Gravity.LEFT);
        }

        /**
         * Sleep mode
         */
        if (getSharedPreferences("PatternPreferences", MODE_PRIVATE).getBoolean(
                "auto_lock", true)) {
            // Keeps the screen on when "auto_lock" is true or was never saved, matching the
            // default that OptionActivity's checkbox shows.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
