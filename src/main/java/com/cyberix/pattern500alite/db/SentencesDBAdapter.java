/*
 * Reads lecture and sentence text from Sentences.db. allLectures and lectureWithWords list
 * lectures as maps with "LectureNum" and "Name". The remaining methods build Sentences objects
 * from full rows, chosen by lecture, by range of lectures, or by the lecture and sentence pairs
 * that SelectedDBAdapter produces. open must come first, because every query uses db.
 */
package com.cyberix.pattern500alite.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyberix.pattern500alite.utils.Sentences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SentencesDBAdapter {
    private SQLiteDatabase db;
    private SentencesDBOpenHelper openHelper;

    public SentencesDBAdapter(Context context) {
        openHelper = new SentencesDBOpenHelper(context);
    }

    public void open() {
        // A readable handle is enough, since every method here runs only SELECT statements.
        db = openHelper.getReadableDatabase();
    }

    public void close() {
        db.close();
    }

    public List<Map<String, Object>> allLectures() {
        ArrayList<Map<String, Object>> lectures = new ArrayList<Map<String, Object>>();
        Cursor cursor = db.rawQuery("SELECT LectureNum, Name FROM Lectures", null);

        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            final int i = cursor.getInt(0);
            final String n = cursor.getString(1);
            lectures.add(
                new HashMap<String, Object>() {{
                    put("LectureNum", i);
                    put("Name", n);
                }}
            );
            cursor.moveToNext();
        }

        cursor.close();
        return lectures;
    }

    /**
     * cond is wrapped in % signs, so "go" becomes %go% and matches as a substring. The pattern is
     * bound to all three placeholders. It is tested against the lowercased Sentence, Korean and
     * Extra columns. A lecture appears once even when several of its sentences match.
     */
    public List<Map<String, Object>> lectureWithWords(String cond) {
        String queryCond = "%" + cond + "%";
        ArrayList<Map<String, Object>> lectures = new ArrayList<Map<String, Object>>();
        Cursor cursor = db.rawQuery(
                "SELECT LectureNum, Name FROM Lectures WHERE LectureNum IN (SELECT DISTINCT Lecture FROM Sentences WHERE LOWER(Sentence) LIKE ? OR LOWER(Korean) LIKE ? OR LOWER(Extra) LIKE ?)",
                new String[] {
                        queryCond,
                        queryCond,
                        queryCond
                }
        );

        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            final int i = cursor.getInt(0);
            final String n = cursor.getString(1);
            lectures.add(
                    new HashMap<String, Object>() {{
                        put("LectureNum", i);
                        put("Name", n);
                    }}
            );
            cursor.moveToNext();
        }

        cursor.close();
        return lectures;
    }

    /**
     * Columns 0 to 7 are passed to the Sentences constructor by position, so the table's column
     * order must match the constructor's parameter order.
     */
    public List<Sentences> sentencesFromLecture(int lectureNum) {
        ArrayList<Sentences> sentences = new ArrayList<Sentences>();
        Cursor cursor = db.rawQuery("SELECT * FROM Sentences WHERE Lecture=" + lectureNum, null);

        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            Sentences sentence = new Sentences(
                    cursor.getInt(0),
                    cursor.getInt(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4),
                    cursor.getInt(5),
                    cursor.getInt(6),
                    cursor.getInt(7)
            );
            sentences.add(sentence);
            cursor.moveToNext();
        }

        cursor.close();
        return sentences;
    }

    /**
     * Runs one query per map, so the results follow the order of arr. A pair with no matching row
     * adds nothing, and a pair matching several rows adds each of them.
     */
    public List<Sentences> sentencesFromArray(ArrayList<Map<String, Integer>> arr) {
        ArrayList<Sentences> sentences = new ArrayList<Sentences>();
        for(Map<String, Integer> item: arr) {
            String query = "SELECT * FROM Sentences WHERE Lecture=" + item.get("Lecture") + " AND SentenceNum=" + item.get("Sentence");
            Cursor cursor = db.rawQuery(query, null);
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                Sentences sentence = new Sentences(
                        cursor.getInt(0),
                        cursor.getInt(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getInt(5),
                        cursor.getInt(6),
                        cursor.getInt(7)
                );
                sentences.add(sentence);
                cursor.moveToNext();
            }
            cursor.close();
        }

        return sentences;
    }

    /**
     * Both bounds are inclusive. When from is greater than to, the loop never runs and the list is
     * empty.
     */
    public List<Sentences> sentences(int from, int to) {
        ArrayList<Sentences> sentences = new ArrayList<Sentences>();
        for(int i = from; i <= to; i++) {
            sentences.addAll(sentencesFromLecture(i));
        }

        return sentences;
    }

    /**
     * RepeatDBOpenHelper.reset uses this count to number the sentence rows from 1 up to the count.
     */
    public int numberOfSentencesInLecture(int lectureNum) {
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM Sentences WHERE Lecture=" + lectureNum, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }
}
