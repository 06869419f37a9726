package com.fenrirex.nmrsolvsql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens a prebuilt database shipped in the assets. onCreate and onUpgrade do nothing, so the
 * schema comes only from that file.
 */
class ShiftDatabaseHelper extends SQLiteOpenHelper {

    private final Context context;
    private static ShiftDatabaseHelper instance;

    ShiftDatabaseHelper(Context context) {
        // The version stays at 1, so onUpgrade is never called; a newer asset file reaches users
        // only through prepareDatabase.
        super(context, "NMR_shift_database.db", null, 1);
        this.context = context;
    }

    /**
     * Copies database from assets to app
     */
    private void copyDatabaseFromAssets() throws IOException {
        InputStream assetsDB = context.getAssets().open("NMR_shift_database.db");
        String destinationPathName = context.getDatabasePath("NMR_shift_database.db").getPath();
        OutputStream databaseOut =new FileOutputStream(destinationPathName);
        byte [] buffer=new byte[1024];
        int length;
        // Reads in 1 KB chunks until read() returns -1 at end of stream.
        while((length = assetsDB.read(buffer))>0) {
            databaseOut.write(buffer,0,length);
        }
        databaseOut.flush();
        databaseOut.close();
        assetsDB.close();
    }

    /**
     * Returns current instance of database helper
     * @param context application context to pass
     * @return database helper instance of this application
     */
    public static synchronized ShiftDatabaseHelper getInstance(Context context) {
        if(instance == null)
            instance = new ShiftDatabaseHelper(context.getApplicationContext());
        return instance;
    }

    /**
     * getReadableDatabase() creates the databases directory and an empty file, and close()
     * releases it so the copy can overwrite that file. A failed copy is rethrown as an Error and
     * ends the app.
     */
    void prepareDatabase() {
        getReadableDatabase();
        close();
        try {
            copyDatabaseFromAssets();
        } catch (IOException e) {
            throw new Error("Error at copyDataBase");
        }
    }

    /**
     * Does nothing; the tables come from the database copied out of the assets
     */
    @Override public void onCreate(SQLiteDatabase db) {}

    /**
     * Does nothing; the tables come from the database copied out of the assets
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    @Override
    public synchronized void close() {
        super.close();
    }
}
