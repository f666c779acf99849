package com.cyberix.pattern500alite.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Selected.db keeps the chosen sentences that SelectedDBAdapter reads and writes; onUpgrade drops
 * the table, so raising DBVERSION forgets every choice.
 */
public class SelectedDBOpenHelper extends SQLiteOpenHelper {
    private static final String DBName = "Selected.db";
    private static final int DBVERSION = 1;

    public SelectedDBOpenHelper(Context context) {
        super(context, DBName, null, DBVERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS Sentences (lectureNum INTEGER NOT NULL, sentenceNum INTEGER NOT NULL);");
    }

    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        db.execSQL("DROP TABLE IF EXISTS Sentences");
        onCreate(db);
    }
}
