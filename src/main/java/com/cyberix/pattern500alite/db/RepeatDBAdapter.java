/*
 * Wraps the repeat-tracking database that RepeatDBOpenHelper creates. It holds a counter for each
 * lecture and each sentence, plus two progress values per lecture: one in LecturePerm that only
 * rises and one in LectureCurrent that is overwritten. open must be called before any other
 * method, because every query uses the db field it sets, and close releases that handle. Reads
 * copy cursor rows into a SparseIntArray or into maps keyed "Lecture", "Sentence", "Repeat" or
 * "Progress".
 */
package com.cyberix.pattern500alite.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.HashMap;

public class RepeatDBAdapter {
    private SQLiteDatabase db;
    private RepeatDBOpenHelper openHelper;

    public RepeatDBAdapter(Context context) {
        openHelper = new RepeatDBOpenHelper(context);
    }

    public void open() {
        db = openHelper.getWritableDatabase();
    }

    public void close() {
        db.close();
    }

    /**
     * Adds one to the lecture's counter. If no row has that lectureNum, the update changes
     * nothing.
     */
    public void incrementLecture(int lectureNum) {
        String query = "UPDATE Lecture SET repeatNum=repeatNum+1 WHERE lectureNum=" + lectureNum;
        db.execSQL(query);
    }

    /**
     * Deleting every row and then calling reset refills the table with repeatNum 0, because reset
     * seeds only empty tables. The net effect is to zero every lecture counter while leaving the
     * other tables alone.
     */
    public void removeAllLecture() {
        db.execSQL("DELETE FROM Lecture");
        openHelper.reset(db);
    }

    public void incrementSentence(int lectureNum, int sentenceNum) {
        String query = String.format(
                "UPDATE Sentence SET repeatNum=repeatNum+1 WHERE lectureNum=%d AND sentenceNum=%d",
                lectureNum,
                sentenceNum);
        db.execSQL(query);
    }

    /**
     * Same pattern as removeAllLecture: the empty Sentence table is re-seeded by reset with a
     * zeroed row for each sentence.
     */
    public void removeAllSentences() {
        db.execSQL("DELETE FROM Sentence");
        openHelper.reset(db);
    }

    /**
     * Maps lectureNum to repeatNum, relying on the column order in the CREATE TABLE of
     * RepeatDBOpenHelper, where column 0 is lectureNum and column 1 is repeatNum.
     */
    public SparseIntArray lectures() {
        SparseIntArray results = new SparseIntArray();
        Cursor cursor = db.rawQuery("SELECT * FROM Lecture", null);

        cursor.moveToFirst();
        // The isAfterLast check guards the do-while, so an empty table yields an empty result
        // instead of reading a row that is not there.
        if(!cursor.isAfterLast()) {
            do {
                int lecture = cursor.getInt(0);
                int repeat = cursor.getInt(1);
                results.append(lecture, repeat);

                cursor.moveToNext();
            } while (!cursor.isAfterLast());
        }

        cursor.close();
        return results;
    }

    public ArrayList<HashMap<String, Integer>> sentences() {
        ArrayList<HashMap<String, Integer>> results = new ArrayList<HashMap<String, Integer>>();
        Cursor cursor = db.rawQuery("SELECT * FROM Sentence", null);

        cursor.moveToFirst();
        if(!cursor.isAfterLast()) {
            do {
                HashMap<String, Integer> item = new HashMap<String, Integer>();
                item.put("Lecture", cursor.getInt(0));
                item.put("Sentence", cursor.getInt(1));
                item.put("Repeat", cursor.getInt(2));
                results.add(item);

                cursor.moveToNext();
            } while(!cursor.isAfterLast());
        }

        cursor.close();
        return results;
    }

    /**
     * Returns the same row shape as sentences, limited to one lecture. An unknown lectureNum gives
     * an empty list.
     */
    public ArrayList<HashMap<String, Integer>> sentencesForLecture(int lectureNum) {
        ArrayList<HashMap<String, Integer>> results = new ArrayList<HashMap<String, Integer>>();
        Cursor cursor = db.rawQuery("SELECT * FROM Sentence WHERE lectureNum=" + lectureNum, null);

        cursor.moveToFirst();
        if(!cursor.isAfterLast()) {
            do {
                HashMap<String, Integer> item = new HashMap<String, Integer>();
                item.put("Lecture", cursor.getInt(0));
                item.put("Sentence", cursor.getInt(1));
                item.put("Repeat", cursor.getInt(2));
                results.add(item);

                cursor.moveToNext();
            } while(!cursor.isAfterLast());
        }

        cursor.close();
        return results;
    }

    /**
     * The repeatProgress < progress condition keeps a high-water mark. With 3 stored, setPerm(n,
     * 5) stores 5, but a later setPerm(n, 4) leaves 5 in place.
     */
    public void setPerm(int lectureNum, int progress) {
        db.execSQL(
                "UPDATE LecturePerm SET repeatProgress=" + progress +
                        " WHERE lectureNum=" + lectureNum +
                        " AND repeatProgress<" + progress
        );
    }

    /**
     * Reads only the first matching row, so a row for lectureNum must exist. reset seeds one row
     * for each lecture from FIRST_LECTURE to LAST_LECTURE.
     */
    public HashMap<String, Integer> getPerm(int lectureNum) {
        HashMap<String, Integer> item = new HashMap<String, Integer>();
        Cursor cursor = db.rawQuery("SELECT * FROM LecturePerm WHERE lectureNum=" + lectureNum, null);

        cursor.moveToFirst();
        item.put("Lecture", cursor.getInt(0));
        item.put("Progress", cursor.getInt(1));

        cursor.close();
        return item;
    }

    /**
     * Unlike the single-lecture form, this checks before reading any row, so an empty table gives
     * an empty list. Rows come back in ascending lecture order.
     */
    public ArrayList<HashMap<String, Integer>> getPerm() {
        ArrayList<HashMap<String, Integer>> results = new ArrayList<HashMap<String, Integer>>();
        Cursor cursor = db.rawQuery("SELECT * FROM LecturePerm ORDER BY lectureNum ASC", null);

        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            HashMap<String, Integer> item = new HashMap<String, Integer>();
            item.put("Lecture", cursor.getInt(0));
            item.put("Progress", cursor.getInt(1));
            results.add(item);
            cursor.moveToNext();
        }

        cursor.close();
        return results;
    }

    /**
     * Overwrites the value unconditionally, unlike setPerm, so the progress can go down.
     */
    public void setCurrent(int lectureNum, int progress) {
        db.execSQL(
                "UPDATE LectureCurrent SET repeatProgress=" + progress +
                        " WHERE lectureNum=" + lectureNum
        );
    }

    /**
     * Same single-row lookup as getPerm(int), but over LectureCurrent, and with the same need for
     * an existing row.
     */
    public HashMap<String, Integer> getCurrent(int lectureNum) {
        HashMap<String, Integer> item = new HashMap<String, Integer>();
        Cursor cursor = db.rawQuery("SELECT * FROM LectureCurrent WHERE lectureNum=" + lectureNum, null);

        cursor.moveToFirst();
        item.put("Lecture", cursor.getInt(0));
        item.put("Progress", cursor.getInt(1));

        cursor.close();
        return item;
    }

    public ArrayList<HashMap<String, Integer>> getCurrent() {
        ArrayList<HashMap<String, Integer>> results = new ArrayList<HashMap<String, Integer>>();
        Cursor cursor = db.rawQuery("SELECT * FROM LectureCurrent ORDER BY lectureNum ASC", null);

        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            HashMap<String, Integer> item = new HashMap<String, Integer>();
            item.put("Lecture", cursor.getInt(0));
            item.put("Progress", cursor.getInt(1));
            results.add(item);
            cursor.moveToNext();
        }

        cursor.close();
        return results;
    }
}
