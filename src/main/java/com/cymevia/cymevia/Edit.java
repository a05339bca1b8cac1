/*
 * Shows the saved CymeVia device accounts as a list and, when a row's config button is pressed,
 * opens that device's web interface in an embedded WebView. onResume builds the UDP and XML
 * helpers and starts a background thread that posts one step of a small state machine to the UI
 * thread every 250 ms. Button listeners and the back key steer that machine only by writing the
 * shared fields selectedPosition and state. The machine resolves the device address, asks XML for
 * quick device info, then either loads the page or shows an alert. closeAll tears the helpers down
 * and ends the thread.
 */
package com.cymevia.cymevia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymevia.cymevia.extensiones.SaveAPI;
import com.cymevia.cymevia.extensiones.UDP;
import com.cymevia.cymevia.extensiones.XML;
import com.cymevia.cymevia.extensiones.devices;

import java.util.HashMap;

/**
 * Overrides closeAll from Add and calls it from onPause, onStop and onDestroy, so every way of
 * leaving the screen stops the polling thread and the UDP helper.
 */
public class Edit extends Add {

    private XML xml = null;
    private UDP udp = null;

    LinearLayout deviceListLayout;
    /**
     * Row views are inflated ahead of time in onCreateView, one per saved device or a single
     * placeholder, and each redraw reuses them; index i holds the row for device i, with room for
     * 100 rows.
     */
    LinearLayout views[] = new LinearLayout[100];

    private SaveAPI deviceList;
    private devices device;

    /**
     * Countdown measured in loop ticks; it drops by one every 250 ms and never goes below 0, so a
     * value of 20 lasts about 5 seconds.
     */
    int timeout = 0;
    boolean stopped = false;
    /**
     * Each loop thread keeps the value it started with and exits once this changes, so a thread
     * left over from an earlier resume cannot keep running next to the new one.
     */
    volatile int loopGeneration = 0;
    /**
     * Step of the polling state machine: 0 resets, 1 shows the list and waits for a pick, 2
     * resolves the address and requests info, 3 waits for the answer, 10 keeps the web page shown.
     */
    int state = 0;

    /**
     * -1 means no device is picked; a config button sets it, state 1 reacts to it and state 2
     * reads the device and clears it.
     */
    int selectedPosition = -1;

    /**
     * False while a device is being opened or shown; the back key then returns to the list instead
     * of finishing the activity.
     */
    boolean idle = true;

    String login, password;

    boolean keyboardVisible = false;
    /**
     * Set while a JavaScript confirm dialog is open, so the keyboard listener does not zoom the
     * page out under the dialog.
     */
    boolean confirmShowing  = false;

    private WebView webView;

    private ProgressDialog progressDialog;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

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

        // The device list is loaded again on each resume, so accounts changed on another screen
        // show up in the state machine's lookups.
        deviceList = SaveAPI.createSaveAPI();
        deviceList.initSaveAPI(getActivity());


        // Inicializamos lo que necesitamos
        stopped = false;
        state = 0;
        selectedPosition = -1;
        idle = true;

        keyboardVisible = false;
        confirmShowing = false;

        // The helpers are rebuilt here rather than in onCreate because closeAll stops and drops
        // UDP on every pause; the loop started below needs both by the time it reaches state 2.
        xml = XML.createXML();

        udp = new UDP(getActivity());

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Looking for CymeVia devices");
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // The loop starts after stopped is cleared; starting it first would make the new thread
        // exit on its first check.
        loop();


        keyboardVisible = false;
        confirmShowing  = false;
        final View editLayout =  getView().findViewById(R.id.editLayout);
        // Detects whether the soft keyboard is shown and zooms the web view back out when it hides
        ViewTreeObserver observer = editLayout.getViewTreeObserver();
        // The listener is kept in a field so closeAll can detach it; without that, every resume
        // would add another listener.
        observer.addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                editLayout.getWindowVisibleDisplayFrame(r);
                int screenHeight = editLayout.getRootView().getHeight();
                // The keyboard height is the screen height minus the visible frame; anything over
                // 150 px counts as shown. Example: a root of 1920 with a visible frame of 0..1100
                // leaves 820, so the keyboard counts as shown.
                int keypadHeight = screenHeight - (r.bottom - r.top);
                if (keypadHeight > 150) {
                    keyboardVisible = true;
                }else{
                    // Only the for statement sits under this unbraced if, so keyboardVisible is
                    // reset every time. The loop calls zoomOut at least five times (i from 0 to 4)
                    // and keeps going while zoomOut still succeeds, which zooms the page back out
                    // after typing.
                    if(keyboardVisible && !confirmShowing && (webView != null && webView.getVisibility() == View.VISIBLE))
                    for(int i=0;webView.zoomOut() || i<4;i++);
                    keyboardVisible = false;
                }
            }
        });
    }

    @Override
    public void onStop() {
        closeAll();
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // permitAll turns off StrictMode's thread checks, because the loop's UI-thread steps call
        // the UDP and XML helpers and even sleep there.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        deviceList = SaveAPI.createSaveAPI();
        deviceList.initSaveAPI(getActivity());


        // Inicializamos lo que necesitamos
        stopped = false;
        state = 0;
        selectedPosition = -1;
        idle = true;
        timeout = 0;

        // Both stay null until onResume creates them; closeAll checks for null so that an early
        // call is harmless.
        xml = null;
        udp = null;

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Looking for CymeVia devices");
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The root view is inflated without a parent, so layout params in the XML root are not
        // applied against the container.
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.edit, null);


        webView = rootView.findViewById(R.id.webViewEdit);

        WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        // JavaScript is needed because the device page talks to the app through alerts and
        // confirms handled by MyWebChromeClient.
        settings.setJavaScriptEnabled(true);

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);


        webView.getSettings().setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        // Form data is neither saved nor kept, so logins typed into the device page are not
        // remembered by the WebView.
        webView.getSettings().setSaveFormData(false);
        webView.clearFormData();
        webView.requestFocus(View.FOCUS_DOWN);

        webView.setWebViewClient(new myWebClient());
        webView.setWebChromeClient(new MyWebChromeClient());

        webView.clearHistory();
        webView.setBackgroundColor(Color.TRANSPARENT);
        // The WebView stays hidden until state 3 gets a positive answer; state 1 hides it again
        // whenever the list is shown.
        webView.setVisibility(View.GONE);

        Typeface tf = Typeface.createFromAsset(getResources().getAssets(), "fonts/Lato-Light.ttf");
        ((TextView)rootView.findViewById(R.id.textViewEditCymeviaDevice)).setTypeface(tf);

        deviceListLayout = rootView.findViewById(R.id.layout_edit_cymevia);

        // One row is inflated per saved device; with no devices a single row is kept for the
        // placeholder that redrawDeviceList fills.
        if(deviceList.getCount()>0) {
            for(int i = 0;i<deviceList.getCount();i++){
                views[i] = (LinearLayout) inflater.inflate(R.layout.edit_device,null);
            }
        }
        else{
            views[0] = (LinearLayout) inflater.inflate(R.layout.edit_device,null);
        }


        redrawDeviceList();


        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if( keyCode == KeyEvent.KEYCODE_BACK ) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {

                        // When a device is opening or its page is shown, back returns to the list
                        // and consumes the event; from the list it finishes the hosting activity.
                        if(!idle){

                            resetEdit();
                            return true;
                        }
                        else{
                            getActivity().finish();
                        }

                    }
                }
                return false;
            }
        });

        return rootView;
    }

    /**
     * Sending the loop back to state 0 dismisses the progress dialog. The next tick, in state 1,
     * shows the list and hides the web view.
     */
    public void resetEdit(){
        state = 0;

    }

    private void loop(){

        // The generation is captured when the thread starts; closeAll raising loopGeneration is
        // what stops this particular thread.
        final int generation = loopGeneration;
        new Thread(){

            public void run(){

                while(true) {

                    // stopped ends threads at once after a pause, and the generation check covers
                    // a thread that is still asleep when onResume clears stopped again.
                    if(stopped || generation != loopGeneration){

                        return;
                    }

                    // Each tick posts its work to the UI thread, so the state fields and views are
                    // only touched there, while this thread only keeps time.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                                // This decrements first and then floors at 0, so timeout reads
                                // exactly 0 once the countdown has run out. Branches test for
                                // that.
                                if(--timeout < 0){

                                    timeout = 0;

                                }

                                switch(state){
                                    // The reset state dismisses any progress dialog, clears the
                                    // pick and moves to state 1 on the next tick.
                                    case 0:{
                                        if (progressDialog != null && progressDialog.isShowing())
                                            progressDialog.dismiss();
                                        state++;
                                        idle = true;
                                        selectedPosition = -1;
                                    }
                                    break;

                                    case 1:{
                                        idle = true;
                                        deviceListLayout.setVisibility(View.VISIBLE);
                                        webView.setVisibility(View.GONE);
                                        // Nothing happens until a config button sets
                                        // selectedPosition. Then a wait dialog opens, about 5
                                        // seconds are allowed, and the machine moves to state 2.
                                        if(selectedPosition>-1){
                                            if (progressDialog != null && !progressDialog.isShowing()) {
                                                progressDialog.setMessage("wait please..");
                                                progressDialog.show();
                                            }
                                            timeout = 20;
                                            state++;
                                        }
                                    }
                                    break;

                                    case 2:{
                                        // With WiFi the UDP helper is checked and given half a
                                        // second before the lookup. This sleep blocks the UI
                                        // thread for that time.
                                        if(udp.iswifiConnected()){
                                            udp.isStarted();
                                            try {
                                                Thread.sleep(500);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }



                                        // The stored device id is used to look up a LAN address
                                        // announced over UDP; the login and password saved with
                                        // the account go to the XML request.
                                        String ip = udp.findIPForThisID(deviceList.getDevice(selectedPosition).gggID);
                                        login    = deviceList.getDevice(selectedPosition).gggLog;
                                        password = deviceList.getDevice(selectedPosition).gggPass;


                                        // Si no tenemos IP o no es valida, usamos el acceso remoto
                                        if(ip == null || ip.length()<5){
                                            ip = "https://"+deviceList.getDevice(selectedPosition).gggID+".my-cymevia.com";
                                        }
                                        else{

                                            ip = "http://" + ip;

                                        }


                                        // The helper is reset before the new address and
                                        // credentials are set, so no answer from an earlier device
                                        // is mixed in; the request itself is answered later in
                                        // state 3.
                                        xml.reset();
                                        xml.setCurrentAddress(ip);
                                        xml.setCurrentLogin(login);
                                        xml.setCurrentPass(password);
                                        xml.getFastInfoFromGGGWithAddress();

                                        // Clearing the pick stops state 1 from reopening the same
                                        // device. idle=false makes back call resetEdit, and the
                                        // timeout gives state 3 about 5 seconds.
                                        selectedPosition = -1;
                                        idle = false;
                                        timeout = 20;
                                        state++;
                                    }
                                    break;

                                    case 3:{

                                        // The answer map is read on every tick, and its "error"
                                        // value must parse as an integer: above 0 is success,
                                        // below 0 is failure, and 0 means still waiting.
                                        HashMap<String, String> datosXML = xml.getAnswerFastInfoFromGGGwithAddress();

                                        int error = Integer.parseInt(datosXML.get("error"));



                                        // On success the spinner is dropped, the list is swapped
                                        // for the WebView and the device's index.php page is
                                        // loaded from the resolved address; state 10 then holds
                                        // it.
                                        if (error > 0)
                                        {

                                            if (progressDialog != null && progressDialog.isShowing())
                                                progressDialog.dismiss();

                                            deviceListLayout.setVisibility(View.INVISIBLE);
                                            webView.setVisibility(View.VISIBLE);
                                            webView.loadUrl(xml.getCurrentAddress()+"/index.php?origen=APP");
                                            state = 10;


                                        }
                                        else if (timeout == 0)
                                        {



                                            // With no answer after about 20 ticks the user is
                                            // alerted and the machine resets; state 0 dismisses
                                            // the wait dialog on the next tick.
                                            new AlertDialog.Builder(Edit.this.getActivity()).setTitle("Info").setCancelable(false).setMessage("Cymevia 2 is unreachable.\nIs Remote Access enabled?\nAre you connected to your home network?").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            }).setIcon(android.R.drawable.ic_dialog_alert).show();



                                            state = 0;

                                        }
                                        else if (error < 0)
                                        {

                                            // A negative error code gets the same alert and reset
                                            // as a timeout, without waiting for the countdown.
                                            new AlertDialog.Builder(Edit.this.getActivity()).setTitle("Info").setCancelable(false).setMessage("Cymevia 2 is unreachable.\nIs Remote Access enabled?\nAre you connected to your home network?").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            }).setIcon(android.R.drawable.ic_dialog_alert).show();



                                            state = 0;

                                        }

                                    }
                                    break;

                                    // While the page is shown, every tick keeps the pick cleared
                                    // and idle false, so config taps are ignored and back leads to
                                    // resetEdit.
                                    case 10:
                                    {
                                        selectedPosition = -1;
                                        idle = false;
                                    }
                                    break;
                                }
                        }
                    });

                    try {
                        // Ticks are 250 ms apart, which is the unit for timeout: 20 ticks are
                        // about 5 seconds.
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }


                }

            }

        }.start();

    }


    /**
     * The UDP helper is stopped and dropped, and XML is stopped but kept, since onResume recreates
     * both anyway.
     */
    @Override
    public void closeAll(){

        if(udp != null){
            udp.stop();
            udp = null;
        }

        if(xml != null) {
            xml.stopXML();
        }


        // stopped and a new generation end the polling thread; state and pick go back to defaults
        // so the next resume starts clean.
        stopped = true;
        loopGeneration++;
        state = 0;
        selectedPosition = -1;
        keyboardVisible = false;
        confirmShowing = false;



        if (progressDialog != null)
            progressDialog.dismiss();
        // The keyboard listener is removed only while the view exists; onResume adds a fresh one.
        if (layoutListener != null && getView() != null)
            getView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }


    /**
     * Connects the device page's JavaScript dialogs and new-window requests to native Android UI.
     */
    public class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {

            // A request for a new window uses the link under the touch point; if there is one, it
            // opens in an external app through ACTION_VIEW and the WebView does not open a window
            // itself.
            String data = view.getHitTestResult().getExtra();
            if(data != null){
                Context context = view.getContext();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                context.startActivity(browserIntent);
                return true;
            }
            return false;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
        {

            // Alerts become a long toast and are confirmed at once, so page scripts do not stay
            // blocked waiting for them.
            Toast toast = Toast.makeText(Edit.this.getActivity(), message, Toast.LENGTH_LONG);
            toast.show();

            result.confirm();


            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
        {
            // The flag is raised before the dialog appears and cleared on OK, Cancel and
            // back-dismiss alike; each path also settles result, so the page script always gets an
            // answer.
            confirmShowing = true;

            AlertDialog.Builder builder = new AlertDialog.Builder(Edit.this.getActivity());

            // Set the Alert Dialog Message
            builder.setTitle("Warning");
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            result.confirm();
                            confirmShowing = false;
                        }
                    });
            builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            result.cancel();
                            confirmShowing = false;
                        }
                    });
            // The cancel listener covers closing the dialog with back, which counts as Cancel for
            // the page.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    result.cancel();
                    confirmShowing = false;
                }
            });
            builder.show();

            return true;
        }

    }



    // Clase web client personalizada
    public class myWebClient extends WebViewClient
    {

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {

        }

        @Override
        public void onLoadResource(WebView view, String url) {

        }

        /**
         * The progress dialog is shared with the state machine; a finished page load closes
         * whichever message it shows.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            if(progressDialog!=null && progressDialog.isShowing())
                progressDialog.dismiss();
            // The zoom level is set to FAR after each load, on top of the overview mode set in
            // onCreateView.
            webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Each load shows a "Loading" spinner the user can dismiss, unless a dialog is already
            // up; this changes the shared dialog's cancel settings for later use too.
            if(!progressDialog.isShowing())
            {
                progressDialog.setCancelable(true);
                progressDialog.setMessage("Loading");
                progressDialog.setIndeterminate(true);
                progressDialog.setCanceledOnTouchOutside(true);
                progressDialog.show();
            }
        }

        @Override
        public void onScaleChanged(final WebView view, float oldScale, final float newScale) {

        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {

            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {

            // Every link is loaded inside this same WebView, and returning true stops any other
            // handling.
            view.loadUrl(url);
            return true;
        }
    }
    /**
     * Rebuilds the list from the device store using the row views inflated in onCreateView; the
     * delete listener calls it again after removing a device.
     */
    private void redrawDeviceList(){



        // All rows are removed first because the same row objects are added again below; a view
        // that still has a parent cannot be added a second time.
        deviceListLayout.removeAllViews();

        if(deviceList.getCount()>0) {

            for (int i = 0; i < deviceList.getCount(); i++) {

                LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                parms.setMargins(0, 30, 0, 0);

                // Each row gets a 30 px top margin and full width.
                views[i].setLayoutParams(parms);

                device = deviceList.getDevice(i);

                ((TextView) views[i].findViewById(R.id.textViewTitulo)).setText("Account: "+ i + ":");
                ((TextView) views[i].findViewById(R.id.textViewName)).setText  ("Name: " + device.gggName);
                ((TextView) views[i].findViewById(R.id.textViewUID)).setText   ("UDI: " + device.gggID);

                int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();

                // The left spacer takes a quarter of the screen width; for example, 1080 px gives
                // a 270 px spacer.
                views[i].findViewById(R.id.margin_left_edit).setLayoutParams(new LinearLayout.LayoutParams(width/4,LinearLayout.LayoutParams.WRAP_CONTENT));
                // Creamos el objeto de tipo imageButton y le asociamos un Listener
                ImageButton config = views[i].findViewById(R.id.config);

                // The config button, which opens the device page, is active only for accounts
                // whose login is "admin"; other rows keep the space but hide the button.
                if (device.gggLog.equals("admin")){
                    config.setOnClickListener(new positionConfigOnClickListener(i) {});
                    config.setVisibility(View.VISIBLE);
                }
                else{
                    config.setVisibility(View.INVISIBLE);
                }

                ImageButton edit = views[i].findViewById(R.id.edit);
                edit.setOnClickListener(new positionEditOnClickListener(i));

                ImageButton deleteUser = views[i].findViewById(R.id.deleteUser);
                deleteUser.setOnClickListener(new positionDeleteOnClickListener(i));

                deviceListLayout.addView(views[i]);

            }

        }
        else{

            // With no saved devices, the placeholder row on a black background says that no
            // account exists, and all three buttons are hidden.
            LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            parms.setMargins(0, 30, 0, 0);

            views[0].findViewById(R.id.edit_device_lineralayout).setBackgroundResource(R.color.black);
            views[0].setLayoutParams(parms);

            ((TextView) views[0].findViewById(R.id.textViewTitulo)).setText("   ANY ACCOUNT ADDED ");
            ((TextView) views[0].findViewById(R.id.textViewName)).setText("");
            ((TextView) views[0].findViewById(R.id.textViewUID)).setText("");

            int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();

            views[0].findViewById(R.id.margin_left_edit).setLayoutParams(new LinearLayout.LayoutParams(width/4,LinearLayout.LayoutParams.WRAP_CONTENT));

            // Sin cuentas, ocultamos los botones
            ImageButton config = views[0].findViewById(R.id.config);
            // INVISIBLE is overridden right away by GONE, so the hidden buttons take no space.
            config.setVisibility(View.INVISIBLE);
            config.setVisibility(View.GONE);


            ImageButton edit = views[0].findViewById(R.id.edit);
            edit.setVisibility(View.INVISIBLE);
            edit.setVisibility(View.GONE);

            ImageButton deleteUser = views[0].findViewById(R.id.deleteUser);
            deleteUser.setVisibility(View.INVISIBLE);
            deleteUser.setVisibility(View.GONE);
            deviceListLayout.addView(views[0]);
        }

    }
    /**
     * Holds its row index and only writes selectedPosition; the polling loop opens the device on
     * its next tick in state 1.
     */
    public class positionConfigOnClickListener implements View.OnClickListener {

        int position;

        public positionConfigOnClickListener (int p){
            position = p;

        }

        @Override
        public void onClick(View v) {

            selectedPosition = position;
        }
    }
    public class positionEditOnClickListener implements View.OnClickListener {
        int position;

        public positionEditOnClickListener (int p){
            position = p;
        }

        @Override
        public void onClick(View v) {

            devices device = deviceList.getDevice( position );

            // Opens EditUser with the device's id, login and password under the extras udi, log
            // and pass, which EditUser reads back.
            Intent myIntent = new Intent(v.getContext(), EditUser.class);

            myIntent.putExtra("udi", device.gggID);
            myIntent.putExtra("log", device.gggLog);
            myIntent.putExtra("pass", device.gggPass);

            startActivity(myIntent);
        }
    }
    /**
     * Asks for confirmation before removing the row's device from the store on this phone.
     */
    public class positionDeleteOnClickListener implements View.OnClickListener {
        int position;

        public positionDeleteOnClickListener (int p){
            position = p;
        }

        @Override
        public void onClick(View v) {

            devices device = deviceList.getDevice( position );


            new AlertDialog.Builder(Edit.this.getActivity()).setTitle("Warning").setCancelable(false).setMessage("Do you want to delete your Cymevia device settings: '" + device.gggName + "' in this phone?").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // The device is looked up again by index when OK is pressed, not taken
                            // from the one shown in the message.
                            devices device = deviceList.getDevice( position );

                            deviceList.removeDevice( device );

                            // Redrawing reuses the first rows of views, so after a delete each
                            // remaining device takes the row at its new index.
                            redrawDeviceList();
                        }
                    }
            ).setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            }).setIcon(android.R.drawable.ic_dialog_alert).show();

        }
    }

}
