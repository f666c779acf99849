/*
 * Shows a searchable list of lectures loaded through SentencesDBAdapter and decides what each tap
 * does. While the search box is empty, the first row plays a how-to video, which is copied from
 * the app's assets into the Documents folder the first time it is needed. Lectures numbered 1 and
 * 2 open LecturePlayerActivity, and higher numbers show a purchase dialog instead. Each edit of
 * the search box reloads the list from the database and passes the keyword to the adapter, because
 * the keyword decides whether the video row exists and so shifts every position by one. Returning
 * from the player refreshes the rows.
 */
package com.cyberix.pattern500alite.lecture;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.cyberix.pattern500alite.R;
import com.cyberix.pattern500alite.db.SentencesDBAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public class LectureChooseActivity extends Activity implements TextWatcher {
    LectureChooseAdapter adapter;
    ListView list;
    /**
     * Mirrors the search box text. An empty value means position 0 is the video row, and every
     * position-to-index conversion here and in LectureChooseAdapter depends on that.
     */
    String searchKeyword = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because the framework throws if a window feature is
        // requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.lecture_choose);

        list = (ListView) findViewById(R.id.lecture_choose);
        EditText editText = (EditText) findViewById(R.id.lc_search_edittext);
        editText.addTextChangedListener(this);

        // The database stays open only for this one query and is closed before the adapter is
        // built; afterTextChanged follows the same open, query, close pattern.
        SentencesDBAdapter sentencesAdapter = new SentencesDBAdapter(this);
        sentencesAdapter.open();
        List<Map<String, Object>> lectures = sentencesAdapter.allLectures();
        sentencesAdapter.close();

        adapter = new LectureChooseAdapter(this, R.layout.lecture_row, lectures);

        list.setAdapter(adapter);

        list.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the video row only while no keyword is typed. With a keyword,
                // position 0 is the first matching lecture and goes to the else branch.
                if (i == 0 && searchKeyword.equals("")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String path;
                    // copyInstructionFile creates the file from the bundled asset when it is
                    // missing, and it runs synchronously on this thread before the viewer is
                    // launched.
                    path = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getPath() + "/Pattern/usage3.mp4";
                    File f = new File(path);
                    if (!f.exists()) {
                        copyInstructionFile();
                    }
                    // Other apps cannot open a raw file path, so the file is exposed through
                    // FileProvider under this authority, and the read-permission flag lets the
                    // chosen video player read it. The authority must match the provider declared
                    // for the app.
                    Uri video = FileProvider.getUriForFile(LectureChooseActivity.this, "com.cyberix.pattern500alite.fileprovider", new File(path));
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(video, "video/*");
                    startActivity(intent);

                } else if (i < adapter.getCount() - 1){ // skip last Item(empty)
                    // Converts a list position into a data index. With no keyword, row 1 holds
                    // item 0, so one is subtracted; with a keyword there is no video row. Example:
                    // with three lectures and an empty search, getCount is 5, tapping position 2
                    // opens item 1, and position 4 is the blank end row that the check above
                    // ignores.
                    int index = searchKeyword.equals("") ? i - 1 : i;
                    Map<String, Object> lecture = adapter.getItem(index);
                    // Only lectures numbered below 3 open the player, the same rows the adapter
                    // draws at full opacity. The keyword is lower-cased to suit
                    // LecturePlayContentAdapter, which matches it against lower-cased sentence
                    // text.
                    if ((Integer)lecture.get("LectureNum") < 3) {
                        Intent newActivity = new Intent(LectureChooseActivity.this, LecturePlayerActivity.class);
                        newActivity.putExtra("LECTURENUM", (Integer) lecture.get("LectureNum"));
                        newActivity.putExtra("searchKeyword", searchKeyword.toLowerCase());
                        // Request code 0 is the value onActivityResult checks before refreshing
                        // the list.
                        startActivityForResult(newActivity, 0);
                    } else {
                        // Lecture 3 and above get a dialog whose Buy button opens a Google Play
                        // store page through an ACTION_VIEW intent.
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(LectureChooseActivity.this);
                        alertDialog.setMessage("3과 부터는 유료버전을 구입하셔야 합니다");
                        alertDialog.setPositiveButton("Buy", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.cyberix.pattern500a"));
                                startActivity(intent);
                            }
                        });
                        alertDialog.setNegativeButton("Cancel", null);
                        alertDialog.show();
                    }
                }
            }
        });


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result, including a cancel, redraws the rows, so the last-lecture marker and the
        // progress tint pick up changes made while the player ran; getView reads both from
        // preferences and the repeat database on every bind.
        if (requestCode == 0) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Two independent blocks copy the bundled usage.mp4 asset. The first copies it into internal
     * storage as usage.mp4, and the second into Documents/Pattern/usage3.mp4. Each block copies
     * only when its own target is absent, and failures are printed and swallowed without any
     * result being returned.
     */
    public void copyInstructionFile() {
        {
            boolean isEnglish = true;
            String usagePath = null;
            String internalPath = getFilesDir().getPath();

            // If an internal copy already exists, isEnglish is cleared and usagePath stays null,
            // which skips the copy below.
            if ((new File(internalPath + "/usage.mp4")).exists()) {
                isEnglish = false;
            }
            if (isEnglish) {
                usagePath = "usage.mp4";
            }

            if (usagePath != null) {
                String path = "";
                try {
                    InputStream in = getAssets().open(usagePath);
                    path = getFilesDir().getPath();
                    File f = new File(path + "/usage.mp4");

                    if (!f.exists()) {
                        // A copy that fails partway deletes the incomplete file, so the exists
                        // check retries on a later call.
                        if (!copyAssetFiles(in, new FileOutputStream(f))) f.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        {
            boolean isEnglish = true;
            String usagePath = null;
            String documentsPath = null;
            // This is the same existence test as the first block, but it checks the external file
            // that the click handler plays.
            String path = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getPath() + "/Pattern/usage3.mp4";
            if ((new File(path)).exists()) {
                isEnglish = false;
            }
            if (isEnglish)
                usagePath = "usage.mp4";

            if (usagePath != null) {
                try {
                    documentsPath = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getPath();
                    File directory = new File(documentsPath + "/Pattern/");
                    // The Pattern folder must exist before FileOutputStream can create a file
                    // inside it; otherwise the open throws and is caught below.
                    if (!directory.isDirectory()) {
                        directory.mkdir();
                    }
                    File outputFile = new File(path);
                    if (!copyAssetFiles(getAssets().open(usagePath), new FileOutputStream(outputFile))) outputFile.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Streams in 1 KB chunks and closes both streams either way; after an exception it returns
     * false, so the caller removes the partial file.
     */
    private boolean copyAssetFiles(InputStream in, OutputStream out) {
        try {
            int read;
            byte[] buffer = new byte[1024];
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Clearing the text fires afterTextChanged, which reloads every lecture, restores the video
     * row and hides the cancel button.
     */
    public void onCancelClick(View v) {
        ((EditText) findViewById(R.id.lc_search_edittext)).setText("");
    }

    /**
     * Only afterTextChanged does any work; this method and onTextChanged are empty to satisfy
     * TextWatcher.
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Runs on every keystroke and queries the database each time. An empty keyword restores
        // the full list, and any other keyword uses the matches from lectureWithWords.
        searchKeyword = editable.toString();
        SentencesDBAdapter sentencesAdapter = new SentencesDBAdapter(this);
        sentencesAdapter.open();
        List<Map<String, Object>> lectures = searchKeyword.equals("") ? sentencesAdapter.allLectures() : sentencesAdapter.lectureWithWords(searchKeyword);
        sentencesAdapter.close();
        adapter.clear();
        adapter.addAll(lectures);
        // The keyword must reach the adapter before notifyDataSetChanged, because its getCount and
        // getView use it to decide whether the video row exists.
        adapter.searchKeyword = searchKeyword;
        adapter.notifyDataSetChanged();
        // The cancel button shows only while there is text to clear.
        if (searchKeyword.equals("")) {
            findViewById(R.id.lc_cancel_search).setVisibility(View.GONE);
        } else {
            findViewById(R.id.lc_cancel_search).setVisibility(View.VISIBLE);
        }
    }
}
