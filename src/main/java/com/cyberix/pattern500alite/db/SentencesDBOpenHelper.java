/*
 * Opens Sentences.db through SQLiteAssetHelper at version 5, the name of a database packaged with
 * the app as an asset. setForcedUpgrade makes a version change replace the installed copy with the
 * packaged one.
 */
package com.cyberix.pattern500alite.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class SentencesDBOpenHelper extends SQLiteAssetHelper {
    private static final String DBName = "Sentences.db";
    private static final int DBVERSION = 5;
    Context context;

    public SentencesDBOpenHelper(Context context) {
        super(context, DBName, null, DBVERSION);
        setForcedUpgrade();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS Lectures");
        db.execSQL("DROP TABLE IF EXISTS Sentences");
        onCreate(db);
    }
}
