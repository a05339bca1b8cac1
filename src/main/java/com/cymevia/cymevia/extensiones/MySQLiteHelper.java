/*
 * Stores saved devices in one SQLite table, gates, keyed by a unique uid string with log, pass and
 * name text columns. Every data method takes an already opened database, so opening and closing
 * stay with the caller.
 */
package com.cymevia.cymevia.extensiones;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class MySQLiteHelper extends SQLiteOpenHelper {

    public MySQLiteHelper(Context context, String name,
                          SQLiteDatabase.CursorFactory factory, int version) {
		// The version argument is ignored and the schema version is always 3; onUpgrade leaves
		// existing tables unchanged.
		super(context, name, factory,3);
	}

    /**
     * uid is UNIQUE, so inserting a device whose gggID is already stored makes execSQL throw.
     */
    public void addDevices(devices gController, SQLiteDatabase db){
        db.execSQL("INSERT INTO gates (uid, log, pass, name) VALUES (?, ?, ?, ?)",
                new Object[]{gController.gggID, gController.gggLog, gController.gggPass, gController.gggName});
    }

    @Override
    public synchronized void close() {
        super.close();
    }

    public devices[] getDevices(SQLiteDatabase db){
        List<devices> GGGController=new ArrayList<>();
        devices[] output;
        Cursor c = db.rawQuery("SELECT * FROM gates", null);
        while ( c.moveToNext() )
        {
            // Columns come back in table order: 0 is the autoincrement id, skipped here, then uid,
            // log, pass and name.
            GGGController.add(new devices(c.getString(1),c.getString(2),c.getString(3),c.getString(4)));
        }
        c.close();
        // Returns null instead of an empty array when the table has no rows.
        if(GGGController.isEmpty())
            output=null;
        else
            output=GGGController.toArray(new devices[GGGController.size()]);
        return output;
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        return super.getReadableDatabase();
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        return super.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS gates (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT UNIQUE, log TEXT, pass TEXT, name TEXT)");
    }

    @Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	
	}

    /**
     * Errors from the delete are swallowed; a uid with no row simply deletes nothing.
     */
    public void removeDevices(devices gController, SQLiteDatabase db){
        try {
            db.execSQL("DELETE FROM gates where uid=?", new Object[]{gController.gggID});
        }
        catch (Exception e){

        }
    }

    public void updateDevice(devices device, SQLiteDatabase db){
        db.execSQL("UPDATE gates SET log=?, pass=?, name=? WHERE uid=?",
                new Object[]{device.gggLog, device.gggPass, device.gggName, device.gggID});
    }
    /**
     * Replaces a device whose uid changed by deleting the old uid's row and then inserting the new
     * one; the two statements are not wrapped in a transaction, so if the insert throws, the old
     * row is already gone.
     */
    public void updateDevice(devices device, devices old_device, SQLiteDatabase db){
        db.execSQL("DELETE FROM gates where uid=?", new Object[]{old_device.gggID});
        db.execSQL("INSERT INTO gates (uid, log, pass, name) VALUES (?, ?, ?, ?)",
                new Object[]{device.gggID, device.gggLog, device.gggPass, device.gggName});
    }

}
