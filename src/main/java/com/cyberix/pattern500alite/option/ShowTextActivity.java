/*
 * Shows a titled article whose title and body string resource ids come from intent extras, and
 * lets the user step the body font size between fixed limits. The size is read from the
 * "FONT_SIZE" preference in setupVariable and written back after each change, so it carries over
 * to the next article opened.
 */
package com.cyberix.pattern500alite.option;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cyberix.pattern500alite.R;
import com.cyberix.pattern500alite.utils.MACRO;

public class ShowTextActivity extends Activity {
    /**
     * Instance Variables
     */
    // intent data
    private int title;
    /**
     * Both title and content hold string resource ids rather than text; the defaults point to the
     * effective learning article.
     */
    private int content;
    // font size (17 ~ 23) - init 17
    private int font;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.show_text);
        setupVariable();
        setupGUI();
    }

    private void setupVariable() {
        title = getIntent().getIntExtra("title", R.string.effective_learning_title);
        content = getIntent().getIntExtra("content", R.string.effective_learning_content);
        font = getSharedPreferences("PatternPreferences", MODE_PRIVATE).getInt("FONT_SIZE", MACRO.DEFAULT_FONT);
    }

    private void setupGUI() {
        /**
         * Top bar
         */
        TextView topBar = (TextView) findViewById(R.id.top_bar);
        // The same title string fills the top bar and, with a bullet prefix, the heading.
        topBar.setText(getResources().getString(title));
        /**
         * Title, content
         */
        ((TextView) findViewById(R.id.title)).setText("●    "
                + getResources().getString(title));
        ((TextView) findViewById(R.id.content)).setText(getResources().getString(content));
        ((TextView) findViewById(R.id.content)).setTextSize(font);

        /**
         * Sleep mode
         */
        if (getSharedPreferences("PatternPreferences", MODE_PRIVATE).getBoolean(
                "auto_lock", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Shared handler for the enlarge and shrink buttons; each press moves the size by one within
     * MACRO.FONT_MIN and MACRO.FONT_MAX, so at a limit the size stays put but is still reapplied
     * and saved.
     */
    public void onFontSizeChange(View v) {
        switch (v.getId()) {
            case R.id.large:
                if (font < MACRO.FONT_MAX) {
                    ++font;
                }
                break;
            case R.id.small:
                if (font > MACRO.FONT_MIN) {
                    --font;
                }
                break;
        }
        ((TextView) findViewById(R.id.content)).setTextSize(font);
        SharedPreferences.Editor editor = getSharedPreferences("PatternPreferences", MODE_PRIVATE).edit();
        editor.putInt("FONT_SIZE", font);
        editor.commit();
    }
}
