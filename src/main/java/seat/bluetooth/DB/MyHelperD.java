package seat.bluetooth.DB;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the tag database. One row a tag, keyed by _id and looked up by address; the columns are
 * the ones DatabaseUtilD reads and writes.
 */
public class MyHelperD extends SQLiteOpenHelper {

    public static final String TABLE_NAME = "mydevice";
    private static final String DB_NAME = "smartfinder.db";
    private static final int DB_VERSION = 1;

    public MyHelperD(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table " + TABLE_NAME + " (_id integer primary key autoincrement,"
                + " address text, deviceName text, picName text, name text,"
                + " setting1 text, setting2 text, sHistory text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists " + TABLE_NAME);
        onCreate(db);
    }
}
