/*
 * Plain holder for one device's id, name, login and password strings, all empty when built without
 * arguments.
 */
package com.cymevia.cymevia.extensiones;

public class devices
{
    public String gggID;
    public String gggName;
    public String gggLog;
    public String gggPass;

    public devices()
    {
        gggID="";
        gggName="";
        gggLog="";
        gggPass="";
    }

    /**
     * Arguments come in id, login, password, name order, unlike the field declarations.
     */
    public devices(String mgggID, String mgggLog,String mgggPass, String mgggName)
    {
        gggLog=mgggLog;
        gggPass=mgggPass;
        gggID=mgggID;
        gggName=mgggName;

    }



}
