/*
 * Runs the options screen: checkbox handlers write boolean preferences, click handlers launch the
 * text, image, info, color/reset and gender screens with intent extras, and showVideo plays an
 * instruction video. All settings live in the "PatternPreferences" file held in pref, so
 * setupVariable must run before setupGUI, and setupGUI is repeated in onResume so the labels
 * reflect changes made on the child screens. The video is copied from the assets into the app's
 * external documents folder on first use and handed to a viewer through a FileProvider URI.
 */
package com.cyberix.pattern500alite.option;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.cyberix.pattern500alite.R;
import com.cyberix.pattern500alite.utils.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OptionActivity extends Activity {

    /**
     * Opened once in setupVariable; every handler and setupGUI read through it, so it must be set
     * before setupGUI first runs.
     */
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.option_view);
        setupVariable();
        setupGUI();
    }

    /**
     * Shared click handler for both checkboxes: the view's id picks the preference key and its
     * checked state becomes the stored value.
     */
    public void check(View v) {
        editor = pref.edit();
        String data = "";
        switch (v.getId()) {
            case R.id.auto_lock_box:
                if (((CheckBox) v).isChecked()) {
                    // Applies the change at once to the parent activity's window; the other
                    // screens only read "auto_lock" when they are set up.
                    getParent().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getParent().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                data = "auto_lock";
                break;
            case R.id.sleep_mode_box:
                data = "sleep_mode";
                break;
        }
        // For an id matched by neither case the key is the empty string.
        editor.putBoolean(data, ((CheckBox) v).isChecked());
        editor.commit();
    }

    /**
     * Each menu id sends its title and content string resource ids; ShowTextActivity falls back to
     * the effective learning pair when an extra is missing, as for an unmatched id.
     */
    public void showText(View v) {
        Intent intent = new Intent(OptionActivity.this, ShowTextActivity.class);
        switch (v.getId()) {
            case R.id.why:
                intent.putExtra("title", R.string.why_title);
                intent.putExtra("content", R.string.why_content);
                break;
            case R.id.how_to_be_good:
                intent.putExtra("title", R.string.how_to_be_good_title);
                intent.putExtra("content", R.string.how_to_be_good_content);
                break;
            case R.id.one_year:
                intent.putExtra("title", R.string.one_year_title);
                intent.putExtra("content", R.string.one_year_content);
                break;
            case R.id.effective_learning:
                intent.putExtra("title", R.string.effective_learning_title);
                intent.putExtra("content", R.string.effective_learning_content);
                break;
        }
        startActivity(intent);
    }

    /**
     * Passes a drawable id as "content"; ShowImageActivity falls back to the app menu image when
     * none is sent.
     */
    public void showImage(View v) {
        Intent intent = new Intent(OptionActivity.this, ShowImageActivity.class);
        switch (v.getId()) {
            case R.id.author_mark:
                intent.putExtra("content", R.drawable.author_mark);
                break;
            case R.id.app_menu:
                intent.putExtra("content", R.drawable.app_menu);
                break;
        }
        startActivity(intent);
    }

    public void appInfo(View v) {
        Intent intent = new Intent(OptionActivity.this, AppInfoActivity.class);
        startActivity(intent);
    }

    /**
     * Only the color row sends true; every other view sends false, which PrefChooseActivity treats
     * as its reset menu.
     */
    public void choose(View v) {
        Intent intent = new Intent(this, PrefChooseActivity.class);
        switch (v.getId()) {
            case R.id.color:
                intent.putExtra("color", true);
                break;
            default:
                intent.putExtra("color", false);
                break;
        }
        startActivity(intent);
    }

    public void gender(View v) {
        Intent intent = new Intent(this, GenderChooseActivity.class);
        startActivity(intent);
    }

    /**
     * Copies the video into place if it is absent, then opens it in an external viewer. The
     * FileProvider authority must match the one declared for the app, and the read-grant flag lets
     * the viewer open a content URI it would otherwise have no permission for.
     */
    public void showVideo(View v) {
        String path = this.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getPath();
        File videoFile = new File(path + "/Pattern/usage3.mp4");
        if (!videoFile.exists()) {
            copyInstructionFile();
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = FileProvider.getUriForFile(this, "com.cyberix.pattern500alite.fileprovider", videoFile);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "video/*");
        startActivity(intent);

    }

    /**
     * Setup variables
     */
    private void setupVariable() {
        pref = getSharedPreferences("PatternPreferences", MODE_PRIVATE);
    }

    /**
     * Setup View
     */
    private void setupGUI() {
        /**
         * configurations
         */
        ((CheckBox) findViewById(R.id.auto_lock_box)).setChecked(pref.getBoolean(
                "auto_lock", true));
        ((CheckBox) findViewById(R.id.sleep_mode_box)).setChecked(pref.getBoolean(
                "sleep_mode", true));
        // Maps the stored color constant to its label; an unknown value shows an empty label.
        switch (pref.getInt("blackboard_color", Constants.COLOR_WHITE)) {
            case Constants.COLOR_WHITE:
                ((TextView) findViewById(R.id.color_choose)).setText("White");
                break;
            case Constants.COLOR_GREEN:
                ((TextView) findViewById(R.id.color_choose)).setText("Green");
                break;
            case Constants.COLOR_PINK:
                ((TextView) findViewById(R.id.color_choose)).setText("Pink");
                break;
            default:
                ((TextView) findViewById(R.id.color_choose)).setText("");
                break;
        }
        // Any stored value other than "m", including the empty string, shows female.
        if (pref.getString("RepeatGender", "m").equals("m")) {
            ((TextView) findViewById(R.id.gender_choose)).setText(R.string.male);
        } else {
            ((TextView) findViewById(R.id.gender_choose)).setText(R.string.female);
        }
        TextView ovVersion = (TextView) findViewById(R.id.ov_version_textview);
        try {
            ovVersion.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the labels after returning from the color or gender screen, so changes saved
        // there show up.
        setupGUI();
    }

    /**
     * Makes two copies of the usage.mp4 asset: one in internal storage as usage.mp4 and one in the
     * external documents folder under Pattern as usage3.mp4, each only when its file is missing. A
     * failed copy deletes the partial file, so the next call tries again.
     */
    private void copyInstructionFile() {
        String oldPath = this.getFilesDir().getPath();
        File checkUsageFile = new File(oldPath + "/usage.mp4");
        if (!checkUsageFile.exists()) {
            try {
                InputStream in = this.getAssets().open("usage.mp4");
                String str = this.getFilesDir().getPath();
                File usageFile = new File(str + "/usage.mp4");
                if (!usageFile.exists()) {
                    if (!this.copyAssetFiles(in, new FileOutputStream(usageFile))) usageFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String path = this.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getPath();
        File usageFile = new File(path + "/Pattern/usage3.mp4");
        if (!usageFile.exists()) {
            try {
                String str = this.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getPath();
                File patternDirectory = new File(str + "/Pattern/");
                // mkdir creates only the last folder, which is enough because getExternalFilesDir
                // creates the documents folder it returns.
                if (!patternDirectory.isDirectory()) {
                    patternDirectory.mkdir();
                }
                // An exception here is only printed; showVideo still builds its URI for this path
                // afterwards.
                if (!this.copyAssetFiles(this.getAssets().open("usage.mp4"), new FileOutputStream(usageFile))) usageFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 and closes both streams either way; a
     * failure is logged and gives false, so the caller removes the partial file.
     */
    private boolean copyAssetFiles(InputStream input, OutputStream output) {
        try {
            byte[] buffer = new byte[1024];
            int n;
            while ((n = input.read(buffer)) != -1) {
                output.write(buffer, 0, n);
            }
            input.close();
            output.flush();
            output.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on both paths; a failure while closing is printed and does not change the
            // returned value.
            try {
                input.close();
                output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
