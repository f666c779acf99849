/*
 * Stores the user's selected sentences as pairs of lecture number and sentence number in the
 * Sentences table of SelectedDBOpenHelper's database. open must precede every other call. add
 * checks before inserting, so a pair is not stored twice. The readers return pairs sorted by
 * lecture and then by sentence.
 */
package com.cyberix.pattern500alite.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SelectedDBAdapter {
    private SQLiteDatabase db;
    private SelectedDBOpenHelper openHelper;

    public SelectedDBAdapter(Context context) {
        openHelper = new SelectedDBOpenHelper(context);
    }

    public void open() {
        db = openHelper.getWritableDatabase();
    }

    public void close() {
        db.close();
    }

    /**
     * Both bounds are inclusive because of BETWEEN, so getSentences(2, 3) returns selections from
     * lectures 2 and 3 only. Each map holds "Lecture" and "Sentence", the shape that
     * SentencesDBAdapter.sentencesFromArray reads.
     */
    public ArrayList<Map<String, Integer>> getSentences(int from, int to) {
        ArrayList<Map<String, Integer>> results = new ArrayList<Map<String, Integer>>();
        String query = String.format(
                "SELECT * FROM Sentences WHERE lectureNum BETWEEN %d AND %d ORDER BY lectureNum, sentenceNum ASC",
                from,
                to
        );
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            Map<String, Integer> item = new HashMap<String, Integer>();
            item.put("Lecture", cursor.getInt(0));
            item.put("Sentence", cursor.getInt(1));
            results.add(item);
            cursor.moveToNext();
        }

        cursor.close();
        return results;
    }

    public boolean isSelected(int lecture, int sentence) {
        String query = String.format(
                "SELECT COUNT(*) FROM Sentences WHERE lectureNum=%d AND sentenceNum=%d",
                lecture,
                sentence
        );
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        // Only a count of exactly 1 counts as selected. When rows are added only through add, the
        // count is always 0 or 1.
        boolean selected = (cursor.getInt(0) == 1);
        cursor.close();
        return selected;
    }

    /**
     * Returns only the sentence numbers of one lecture, in ascending order, read from column 1.
     */
    public ArrayList<Integer> getSentence(int lecture) {
        ArrayList<Integer> results = new ArrayList<Integer>();
        String query = String.format(
                "SELECT * FROM Sentences WHERE lectureNum=%d ORDER BY lectureNum, sentenceNum ASC",
                lecture
        );
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            results.add(cursor.getInt(1));
            cursor.moveToNext();
        }

        cursor.close();
        return results;
    }

    public void remove(int lectureNum, int sentenceNum) {
        String query = String.format(
                "DELETE FROM Sentences WHERE lectureNum=%d AND sentenceNum=%d;",
                lectureNum,
                sentenceNum
        );
        db.execSQL(query);
    }

    /**
     * Counting first means adding an already selected pair leaves one row, not two.
     */
    public void add(int lectureNum, int sentenceNum) {
        String query = String.format(
                "SELECT COUNT(*) FROM Sentences WHERE lectureNum=%d AND sentenceNum=%d",
                lectureNum,
                sentenceNum
        );

        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        if(count == 0) {
            String insertQ = String.format(
                    "INSERT INTO Sentences (lectureNum, sentenceNum) VALUES (%d, %d);",
                    lectureNum,
                    sentenceNum
            );
            db.execSQL(insertQ);
        }
    }

    /**
     * Clears every selection. Unlike the removals in RepeatDBAdapter, nothing is seeded again
     * afterwards.
     */
    public void reset() {
        db.execSQL("DELETE FROM Sentences");
    }
}
