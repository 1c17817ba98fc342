/*
 * Stand-in for the ActiveAndroid ORM, which no registry here serves: a small working replacement
 * over android.database.sqlite. Tables come from the @Table and @Column annotations of each Model
 * class, made the first time the class is used; rows are really saved, selected and deleted.
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class ActiveAndroid {

    static final String DATABASE_NAME = "Application.db";

    private static SQLiteDatabase database;

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context) {
        database = context.getApplicationContext().openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        TableInfo.clear();
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) was not called");
        }
        return database;
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
        // A table first made inside a transaction that was rolled back is gone: the next use makes it again.
        TableInfo.clear();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }
}
