/*
 * A process-wide singleton that keeps the saved device list in memory and reloads it from the
 * MySQLiteHelper database after every change; the selected device index lives in shared
 * preferences. initSaveAPI must run first, since it sets the context, preferences and helper that
 * the other persistence methods dereference. Each write opens the database, runs the change,
 * reloads the cached array and closes the database again.
 */
package com.cymevia.cymevia.extensiones;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

public class SaveAPI {
    private static SaveAPI SSaveAPI=null;
    private Context mContext=null;
    private MySQLiteHelper msh=null;
    SharedPreferences sharedPreferences;
    private SQLiteDatabase db=null;
    private String regID="";
    private boolean googleReg=false;
    private String currentGGGLog="";
    private String currentGGGID="";
    private String currentGGGPass="";
    private String currentGGGName="";
    /**
     * Cached copy of the gates table; it is null rather than empty when no rows exist, which
     * getCount and getDevice treat as zero devices.
     */
    private devices [] GGGdevices=null;
    private devices actualdevice;
    private int indexGGGdevices = 0;

    private SaveAPI() {
        regID="";
        googleReg=false;
    }

    /**
     * Lazily creates the single instance; synchronized so that concurrent first calls share one
     * object.
     */
    public static synchronized SaveAPI createSaveAPI() {
        if (SSaveAPI == null) {
            SSaveAPI = new SaveAPI();
        }
        return SSaveAPI;
    }

    /**
     * Updates the stored row when the cache already holds the same gggID and otherwise inserts;
     * either way it returns true, so failures surface only as exceptions.
     */
    public boolean addNewDevice(devices device) {
        boolean found=false;
        boolean res=false;
        if(GGGdevices!=null) {
            for(int i=0;i<GGGdevices.length;i++){
                if(GGGdevices[i].gggID.equals(device.gggID)) {
                    found = true;
                    break;
                }
            }
            if(found) {
                db = msh.getWritableDatabase();
                msh.updateDevice(device,db);

                GGGdevices = msh.getDevices(db);
                db.close();
                res=true;
            }
            else{
                db = msh.getWritableDatabase();
                msh.addDevices(device,db);

                GGGdevices = msh.getDevices(db);
                db.close();
                res=true;
            }
        }else{
            db = msh.getWritableDatabase();
            msh.addDevices(device,db);

            GGGdevices = msh.getDevices(db);
            db.close();
            res=true;
        }
        return res;
    }

    public int getCount(){
        if(GGGdevices!=null)
            return GGGdevices.length;
        else
            return 0;
    }

    /**
     * The stored index is clamped lazily: with 3 devices and a saved index of 5, 5 exceeds 2, so 0
     * is written back and returned.
     */
    public int getCurrentDevice(){

        Integer a=sharedPreferences.getInt("index",0);
        if(GGGdevices==null)
            return 0;
        if(((GGGdevices.length-1))<a){
            a=0;
            saveCurrentDevice(a);
        }
        return a;
    }

    /**
     * Indexes at or above the count, or any index when nothing is cached, return a fresh empty
     * devices object instead of null.
     */
    public devices getDevice(int i){
        devices actual=new devices();
        if(i>=getCount())
            return actual;
        else
            if(GGGdevices!=null&&i<=GGGdevices.length)
                return GGGdevices[i];
        return actual;
    }

    public boolean getGoogleReg() {
        return googleReg;
    }

    public String getRegID() {
        if(regID!=null)
            return regID;
        else
            return "";
    }

    public void initSaveAPI(Context c) {
        mContext = c;
        sharedPreferences= mContext.getSharedPreferences("GGG2",Context.MODE_PRIVATE);
        this.msh =
                new MySQLiteHelper(mContext, "gatesDBGGG2", null, 1);
        db = msh.getWritableDatabase();
        GGGdevices=msh.getDevices(db);
        db.close();

    }

    public void removeDevice(devices device) {
        db = msh.getWritableDatabase();
        msh.removeDevices(device,db);

        GGGdevices = msh.getDevices(db);
        db.close();
    }

    public void saveCurrentDevice(Integer a){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("index",a);
        editor.commit();

    }

    public void setGoogleReg(boolean googleReg) {
        this.googleReg = googleReg;
    }

    public void setRegID(String regID) {
        this.regID = regID;
    }
}
