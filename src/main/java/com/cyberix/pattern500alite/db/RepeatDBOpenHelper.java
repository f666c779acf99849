/*
 * Creates and seeds Repeat.db with four tables keyed by lecture number. onCreate builds the tables
 * and then calls reset. reset fills each table with zeroed rows only when that table is empty, so
 * RepeatDBAdapter can clear a single table and call reset to rebuild just that one. Sentence rows
 * are sized from the per-lecture counts in SentencesDBAdapter, so the sentence database is opened
 * during seeding.
 */
package com.cyberix.pattern500alite.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyberix.pattern500alite.utils.MACRO;

public class RepeatDBOpenHelper extends SQLiteOpenHelper {
    private static final String DBName = "Repeat.db";
    private static final int DBVERSION = 1;
    /**
     * Kept for reset, which needs it to open SentencesDBAdapter.
     */
    Context context;

    public RepeatDBOpenHelper(Context context) {
        super(context, DBName, null, DBVERSION);
        this.context = context;
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS Lecture (lectureNum INTEGER NOT NULL, repeatNum INTEGER NOT NULL);");
        db.execSQL("CREATE TABLE IF NOT EXISTS Sentence (lectureNum INTEGER NOT NULL, sentenceNum INTEGER NOT NULL, repeatNum INTEGER NOT NULL);");
        db.execSQL("CREATE TABLE IF NOT EXISTS LecturePerm (lectureNum INTEGER NOT NULL, repeatProgress INTEGER NOT NULL);");
        db.execSQL("CREATE TABLE IF NOT EXISTS LectureCurrent (lectureNum INTEGER NOT NULL, repeatProgress INTEGER NOT NULL);");
        reset(db);
    }

    /**
     * Any version change drops all four tables and rebuilds them, so the stored counters and
     * progress values are lost.
     */
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        db.execSQL("DROP TABLE IF EXISTS Lecture");
        db.execSQL("DROP TABLE IF EXISTS Sentence");
        db.execSQL("DROP TABLE IF EXISTS LecturePerm");
        db.execSQL("DROP TABLE IF EXISTS LectureCurrent");
        onCreate(db);
    }

    /**
     * Each of the four sections counts rows first and inserts only into an empty table, so calling
     * reset on a fully populated database changes nothing.
     */
    public void reset(SQLiteDatabase db) {
        // Lecture
        Cursor cursor = db.rawQuery("SELECT Count(*) FROM Lecture", null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        if(count == 0) {
            for(int i = MACRO.FIRST_LECTURE; i <= MACRO.LAST_LECTURE; i++) {
                db.execSQL("INSERT INTO Lecture (lectureNum, repeatNum) VALUES (" + i + ", 0)");
            }
        }

        // Sentence
        cursor = db.rawQuery("SELECT Count(*) FROM Sentence", null);
        // The sentence database is opened whether or not the Sentence table needs rows, and it is
        // closed after the loop.
        SentencesDBAdapter adapter = new SentencesDBAdapter(context);
        adapter.open();
        cursor.moveToFirst();
        count = cursor.getInt(0);
        cursor.close();
        if(count == 0) {
            for(int i = MACRO.FIRST_LECTURE; i <= MACRO.LAST_LECTURE; i++) {
                int numberOfSentences = adapter.numberOfSentencesInLecture(i);
                // j runs from 1 to the lecture's sentence count. A lecture with 3 sentences gets
                // rows with sentenceNum 1, 2 and 3, each with repeatNum 0.
                for(int j = 1; j <= numberOfSentences; j++) {
                    String query = String.format(
                            "INSERT INTO Sentence (lectureNum, sentenceNum, repeatNum) VALUES (%d, %d, 0)",
                            i,
                            j);
                    db.execSQL(query);
                }
            }
        }
        adapter.close();

        // LecturePerm
        cursor = db.rawQuery("SELECT COUNT(*) FROM LecturePerm", null);
        cursor.moveToFirst();
        count = cursor.getInt(0);
        cursor.close();
        if(count == 0) {
            for(int i = MACRO.FIRST_LECTURE; i <= MACRO.LAST_LECTURE; i++) {
                db.execSQL("INSERT INTO LecturePerm (lectureNum, repeatProgress) VALUES (" + i + ", 0)");
            }
        }

        // LectureCurrent
        cursor = db.rawQuery("SELECT COUNT(*) FROM LectureCurrent", null);
        cursor.moveToFirst();
        count = cursor.getInt(0);
        cursor.close();
        if(count == 0) {
            for(int i = MACRO.FIRST_LECTURE; i <= MACRO.LAST_LECTURE; i++) {
                db.execSQL("INSERT INTO LectureCurrent (lectureNum, repeatProgress) VALUES (" + i + ", 0)");
            }
        }
    }
}
