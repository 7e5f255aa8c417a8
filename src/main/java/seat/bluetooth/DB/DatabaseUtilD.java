/*
 * Keeps MyDevice records in a SQLite table reached through MyHelperD. SaveData01Main keeps one row
 * per address: it looks up the row id and either inserts a new row or overwrites the address,
 * names and setting1. SaveData02Main only fills setting2 and sHistory of a row that already
 * exists, so it depends on SaveData01Main having run first for that address. queryAll reads every
 * row back into MyDevice objects, and DeleteAdress removes rows by address. Each database method
 * opens its own handle from the helper and closes it before returning, so no connection is held
 * between calls.
 */
package seat.bluetooth.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DatabaseUtilD {

    private MyHelperD helper;

    public DatabaseUtilD(Context context) {
        helper = new MyHelperD(context);
    }

    /**
     * Chooses between insert and update from the lookup. queryIdByAddress returns -1 when no row
     * has this address, so a new device is inserted. A device already stored as row 5, say, has
     * row 5 overwritten. The result is the chosen method's success flag.
     */
    public boolean SaveData01Main(MyDevice md ) {
        String  address = md.address;
        boolean bt;
        int     id = queryIdByAddress ( address );
        if (id<0)
            bt = InserData01 ( md );
        else
            bt = Update01 ( md,id );
        return bt;
    }

    /**
     * Inserts one row holding only the five first-stage columns; setting2 and sHistory are left
     * for Update02. Each value goes through String.valueOf, so a null field is stored as the text
     * "null". Returns false when SQLite throws SQLException, true otherwise.
     */
    public boolean InserData01(MyDevice md)
    {
        SQLiteDatabase db = helper.getWritableDatabase();

        // SQL语句，向表格插入数据
        String sql = "insert into " + MyHelperD.TABLE_NAME
                + "(address, deviceName, picName, name, setting1) values "
                + "(?,?,?,?,?)";
        log (sql);
        try
        {
            db.execSQL(sql, new Object[] {
                    String.valueOf(md.address), String.valueOf(md.deviceName),
                    String.valueOf(md.picName), String.valueOf(md.name),
                    String.valueOf(md.setting1) });
            log("Insert ok " + sql);
        } catch (SQLException e)
        {
            Log.e("err", "insert failed");
            return false;
        }
        finally
        {
            // Closing in finally releases the handle on both paths, including the early return
            // false.
            db.close();
        }

        return true;
    }

    /**
     * Overwrites the five first-stage columns of the row whose _id equals id; ContentValues keeps
     * a null field as SQL NULL. Returns true only when at least one row changed, so an id with no
     * row gives false, as does an SQLException.
     */
    public boolean Update01(MyDevice md,int id)
    {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues   values = new ContentValues();

        values.put("address" , md.address);
        values.put("deviceName" , md.deviceName);
        values.put("picName" , md.picName);
        values.put("name" , md.name);
        values.put("setting1" , md.setting1);
        try
        {
            int rawCount = db.update( MyHelperD.TABLE_NAME , values, "_id=?"
                    , new String[] { id+"" } );
            log("Update ok " + id + " " + md.address + " "+md.deviceName + " " + md.picName + " "+md.name + " " +md.setting1 );
            if (rawCount>0)
                return true;
        } catch (SQLException e)
        {
            Log.e("err", "Update failed");
        }
        finally {
            db.close();
        }

        return false;
    }

    /**
     * Never inserts. An unknown address gives id -1, so nothing is written and false is returned.
     */
    public boolean SaveData02Main(MyDevice md )
    {
        String  address = md.address;
        boolean bt = false;
        int     id = queryIdByAddress ( address );
        if (id>0)
        {
            bt = Update02(md , id);
        }
        return bt;
    }

    /**
     * Writes just setting2 and sHistory for row id, leaving the columns set by Update01 untouched.
     * It follows the same rule of returning true only when a row changed.
     */
    public boolean Update02(MyDevice md,int id)
    {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues   values = new ContentValues();

        values.put("setting2", md.setting2);
        values.put("sHistory", md.sHistory);
        try
        {
            int rawCount = db.update( MyHelperD.TABLE_NAME , values, "_id=?"
                    , new String[] { id+"" } );
            log("Update ok " + id + " " + md.setting2 + " " + md.sHistory);
            if (rawCount>0)
                return true;
        } catch (SQLException e)
        {
            Log.e("err", "Update failed");
        }
        finally {
            db.close();
        }
        return false;
    }

    /**
     * Returns the _id of the row with this address, or -1 when none matches. If several rows share
     * the address, the loop overwrites Id each time, so the last row the cursor yields wins.
     */
    public int queryIdByAddress(String address)
    {
        // 打开（获取一个可读的）数据库
        SQLiteDatabase db = helper.getReadableDatabase();
        // 查询表格
        Cursor   cursor = db.query(MyHelperD.TABLE_NAME , new String[] { "_id" } //要返回的列
                , "address = ?" //查询条件
                , new String[] { address } //传递的参数
                , null, null, null);

        int Id = -1;
        while (cursor.moveToNext())
        {
            // 使用cursor.getColumnIndex方法，获取指定列名的下标值
            int  i = cursor.getColumnIndex("_id");
            // 使用cursor.getInt的方法获取第i列的int字段值
            Id = cursor.getInt( i );
        }
        cursor.close();
        db.close();
        log("queryIdByAddress " + address + " " + Id );
        return Id;
    }

    /**
     * Builds one MyDevice per table row, in the order the query returns them; an empty table gives
     * an empty list, not null.
     */
    public List<MyDevice> queryAll() {

        MyDevice md;
        // 打开（获取一个可读的）数据库
        SQLiteDatabase db = helper.getReadableDatabase();
        List<MyDevice> list = new ArrayList<MyDevice>();
        // 查询表格
        Cursor cursor = db.query(MyHelperD.TABLE_NAME, null, null, null, null, null, null);

        while (cursor.moveToNext()) {
            md = new MyDevice();

            // If a getter throws, for example after getColumnIndex returns -1 for a column the
            // table lacks, filling stops at that field. That field and the later ones keep
            // MyDevice's "0" defaults, and the partly filled object is still added.
            try { //用index时防止空字段不起作用
                md._id = cursor.getInt(cursor.getColumnIndex("_id"));
                md.address = cursor.getString(cursor.getColumnIndex("address"));
                md.deviceName = cursor.getString(cursor.getColumnIndex("deviceName"));
                md.picName = cursor.getString(cursor.getColumnIndex("picName"));
                md.name = cursor.getString(cursor.getColumnIndex("name"));
                md.setting1 = cursor.getString(cursor.getColumnIndex("setting1"));
                md.setting2 = cursor.getString(cursor.getColumnIndex("setting2"));
                md.sHistory = cursor.getString(cursor.getColumnIndex("sHistory"));
            } catch (Exception e){}

            log ("queryAll " + md._id +" "+md.address+" "+md.deviceName+" "+md.picName+" "+md.name);
            list.add(md);
        }
        cursor.close();
        db.close();

        return list;
    }

    /**
     * Deletes every row with this address and returns how many were removed, 0 when none matched.
     */
    public  int DeleteAdress ( String address )
    {
        SQLiteDatabase db = helper.getWritableDatabase();
        int raw = db.delete(MyHelperD.TABLE_NAME,
                "address=?",new String[]{address});
        db.close();
        return raw;
    }

    /**
     * Prints to standard output with a clock-time prefix such as 14:03:07.125 followed by the
     * marker "H_"; a new SimpleDateFormat is built on each call.
     */
    private void log( String txt )
    {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
        String str = sdf.format( new Date() );
        System.out.println( str + " : H_" + txt + "\n" );
    }
}
