/*
 * Displays one saved device's identifier, login and password, received as the extras udi, log and
 * pass, and keeps a description line up to date with the addresses that reach the device. onResume
 * creates the UDP helper and starts a thread that posts a UI-thread lookup of the device's local
 * IP once a second. The text always gives the remote my-cymevia.com address and adds the local
 * http address when one is found. closeAll, run from onPause, onStop and onDestroy, ends the
 * thread through loopGeneration, clears the text and stops UDP.
 */
package com.cymevia.cymevia;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import com.cymevia.cymevia.extensiones.UDP;

public class EditUser extends Activity {

    TextView descriptionView;

    private UDP udp;

    String deviceId = "";
    String login 	= "";
    String password = "";

    boolean running = true;
    /**
     * A thread exits when this no longer matches the value it started with, so restarting after a
     * pause never leaves two loops running.
     */
    volatile int loopGeneration = 0;

    @Override
    public void onDestroy() {
        super.onDestroy();
        closeAll();
    }

    @Override
    public void onPause() {
        closeAll();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.v("udp","Iniciamos UDP desde EditUser.java");
        // UDP is created on each resume because closeAll stops it and drops it on every pause.
        udp = new UDP(this);
        running = true;
        loop();
    }

    @Override
    public void onStop() {
        closeAll();
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_user);

        Typeface tf = Typeface.createFromAsset(getResources().getAssets(), "fonts/Lato-Light.ttf");
        TextView tv = findViewById(R.id.textViewAddCymeviaDeviceEditUser);
        tv.setTypeface(tf);

        TextView tvUDI = findViewById(R.id.editTextIdentifierEditUser);
        TextView tvLOG = findViewById(R.id.editTextLoginEditUser);
        TextView tvPASS = findViewById(R.id.editTextPasswordEditUser);

        descriptionView = findViewById(R.id.descriptionEditText);

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        running = true;

        // Without extras the fields stay empty and deviceId is "", which the lookup and the remote
        // address use as they are.
        Bundle b = getIntent().getExtras();

        if(b != null){
            deviceId = (String)b.get("udi");
            login    = (String)b.get("log");
            password = (String)b.get("pass");

            tvUDI.setText(deviceId);
            tvLOG.setText(login);
            tvPASS.setText(password);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_user, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void loop(){

        final int generation = loopGeneration;
        new Thread(){

            public void run(){

                // The condition is checked once per second; a thread from before a pause exits at
                // its next check even though onResume has set running again.
                while(running && generation == loopGeneration) {


                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // An update can still be queued after closeAll has dropped UDP; this
                            // check turns it into no work.
                            if (udp == null) return;
                            String separator = System.getProperty("line.separator");

                            String myIP = udp.findIPForThisID(deviceId);

                            // A missing IP or one under five characters gets only the remote
                            // address; otherwise the local http address is added as a second
                            // option.
                            if(myIP == null || myIP.length()<5) {
                                myIP = "https://" + deviceId + ".my-cymevia.com  can be used in any web browser (PC or OSX) to control your Cymevia2" + separator + " Remote Access must be enabled.";
                            }
                            else{
                                myIP = "https://" + deviceId + ".my-cymevia.com i can be used in any web browser (PC or OSX) to control your Cymevia2" + separator + " Remote Access must be enabled. Or use http://" + myIP + " in your web browser";
                            }

                            descriptionView.setText(myIP);
                        }
                    });

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

            }

        }.start();

    }



    public void closeAll(){

        running = false;
        loopGeneration++;

        // The description is cleared so an address found earlier is not shown after a pause; the
        // next loop writes it again.
        descriptionView.setText("");

        if(udp != null){
            udp.stop();
            udp = null;
        }

    }
}
