/*
 * Robolectric tests of NewGGG, the EDIT tab's config page, EditUser and XML, run against a
 * GateDevice in the tests that start one. save fills NewGGG's form, waits for discovery whenever a
 * device runs so the LAN address is used, then presses Save. The result dialogs are polled because
 * the request finishes on another thread. tearDown closes whichever controller a test stored and
 * stops the device, so a test that stops the device itself must null the field.
 */
package com.cymevia.cymevia;

import static com.cymevia.cymevia.Start.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.cymevia.cymevia.extensiones.SaveAPI;
import com.cymevia.cymevia.extensiones.UDP;
import com.cymevia.cymevia.extensiones.XML;
import com.cymevia.cymevia.extensiones.devices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import gate.GateDevice;

/** The screens that talk to a device, with the device stand-in on 127.0.0.1 and Wi-Fi connected. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    /**
     * Ten characters, a length NewGGG accepts; the five-character UDI in the malformed test is
     * rejected.
     */
    private static final String UDI = "0123456789";

    private GateDevice device;
    private ActivityController<?> controller;

    @Before
    public void setUp() {
        Start.markWifiConnected(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        if (device != null) device.stop();
    }

    private void startDevice(boolean restricted) throws Exception {
        // With login admin and password secret the device accepts the request; restricted decides
        // what it reports back.
        device = new GateDevice(UDI, "Front gate", "admin", "secret", "215", restricted);
        device.start();
    }

    private static boolean discovered(Object owner) {
        // udp is null until the screen has built its listener, hence the null check.
        UDP udp = ReflectionHelpers.getField(owner, "udp");
        return udp != null && "127.0.0.1".equals(udp.findIPForThisID(UDI));
    }

    /** The latest dialog, once it is shown and is not a wait spinner. */
    private static AlertDialog shownDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog is a subclass of AlertDialog, so it is filtered out; otherwise the wait
        // spinner shown during the request would be taken for the result.
        return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing() ? dialog : null;
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Fills NewGGG's form and presses Save, once the device is discovered when one runs. */
    private NewGGG save(String udi, String login, String password) throws Exception {
        controller = Robolectric.buildActivity(NewGGG.class).setup();
        NewGGG activity = (NewGGG) controller.get();
        ((EditText) activity.findViewById(R.id.editTextIdentifier)).setText(udi);
        ((EditText) activity.findViewById(R.id.editTextLogin)).setText(login);
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
        // With no device nothing can be discovered, so the wait is skipped and NewGGG falls back
        // to the remote address.
        if (device != null) assertTrue(idleUntil(() -> discovered(activity), 10000));
        activity.findViewById(R.id.buttonSave).performClick();
        return activity;
    }

    @Test
    public void newGGGSavesADeviceThatAcceptsTheLogin() throws Exception {
        startDevice(false);
        NewGGG activity = save(UDI, "admin", "secret");
        // Polled for up to 10 s because the answer arrives from OkHttp's thread.
        assertTrue(idleUntil(() -> shownDialog() != null, 10000));
        assertEquals("Device saved", message(shownDialog()));
        SaveAPI store = SaveAPI.createSaveAPI();
        assertEquals(1, store.getCount());
        assertEquals("Front gate", store.getDevice(0).gggName);
        assertEquals("admin", store.getDevice(0).gggLog);

        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the "saved" dialog finishes NewGGG.
        assertTrue(idleUntil(activity::isFinishing, 3000));
    }

    @Test
    public void newGGGSavesARestrictedDeviceAndSaysSo() throws Exception {
        startDevice(true);
        save(UDI, "admin", "secret");
        assertTrue(idleUntil(() -> shownDialog() != null, 10000));
        assertTrue(message(shownDialog()).contains("currently restricted"));
        assertEquals(1, SaveAPI.createSaveAPI().getCount());
    }

    @Test
    public void newGGGShowsTheErrorTextAndSavesNothingWhenRefused() throws Exception {
        startDevice(false);
        save(UDI, "admin", "wrong");
        assertTrue(idleUntil(() -> shownDialog() != null, 10000));
        // The device refuses with LOGIN_ERROR, and the dialog shows the same text getErrorText
        // gives for it.
        assertEquals(XML.createXML().getErrorText("LOGIN_ERROR"), message(shownDialog()));
        assertEquals(0, SaveAPI.createSaveAPI().getCount());
    }

    @Test
    public void newGGGTriesTheRemoteAddressOfAnUnknownDevice() throws Exception {
        // No device runs, so this UDI is never discovered and the remote https address is tried;
        // 20 s leaves time for that connection to fail.
        save("9999999999", "admin", "secret");
        assertTrue(idleUntil(() -> shownDialog() != null, 20000));
        // XML is a singleton, so the address NewGGG set can still be read here.
        assertEquals("https://9999999999.my-cymevia.com", XML.createXML().getCurrentAddress());
        assertEquals(XML.createXML().getErrorText("CONNECTION_ERROR"), message(shownDialog()));
        assertEquals(0, SaveAPI.createSaveAPI().getCount());
    }

    @Test
    public void newGGGRejectsAMalformedUDIOrAnEmptyFieldAndSendsNothing() throws Exception {
        NewGGG activity = save("01234", "admin", "secret");
        // Five characters fail the UDI check before any request is made.
        assertEquals("Invalid CymeVia UDI", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ((EditText) activity.findViewById(R.id.editTextIdentifier)).setText(UDI);
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText("");
        activity.findViewById(R.id.buttonSave).performClick();
        assertEquals("Invalid CymeVia Password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        idleUntil(() -> false, 1000);
        // connectState still 0 after a second of idling shows that neither rejected Save started a
        // connection.
        assertEquals(0, (int) ReflectionHelpers.getField(activity, "connectState"));
    }

    @Test
    public void xmlDropsTheAnswerOfAStoppedRequest() throws Exception {
        startDevice(false);
        XML xml = XML.createXML();
        // Reset first, because the singleton may still hold an answer from an earlier test and
        // error 0 must mean that nothing was taken.
        xml.reset();
        xml.setCurrentAddress("http://127.0.0.1");
        xml.setCurrentLogin("admin");
        xml.setCurrentPass("secret");
        xml.getFastInfoFromGGGWithAddress();
        // Stopped right after enqueueing, so even if the device answers, setAnswer sees a
        // different call and drops the result.
        xml.stopXML();
        // One second gives a late answer time to arrive if it were going to be kept.
        Thread.sleep(1000);
        assertEquals("0", xml.getAnswerFastInfoFromGGGwithAddress().get("error"));
    }

    @Test
    public void editConfigOpensTheDevicePageThenSaysUnreachableOnceItIsGone() throws Exception {
        startDevice(false);
        SaveAPI store = SaveAPI.createSaveAPI();
        // Initialised with the application because the main activity is built only afterwards.
        store.initSaveAPI(RuntimeEnvironment.getApplication());
        store.addNewDevice(new devices(UDI, "admin", "secret", "Front gate"));
        ActivityController<CymeViaActivity> main = Robolectric.buildActivity(CymeViaActivity.class).setup();
        controller = main;
        ((FragmentTabHost) main.get().findViewById(android.R.id.tabhost)).setCurrentTab(2);
        idleUntil(() -> false, 300);
        Fragment edit = main.get().getSupportFragmentManager().findFragmentByTag("EDIT");
        // The EDIT fragment runs its own UDP listener; config should use the LAN address once that
        // listener has seen the device.
        assertTrue(idleUntil(() -> discovered(edit), 10000));
        View config = ((android.view.ViewGroup) edit.getView().findViewById(R.id.layout_edit_cymevia))
                .getChildAt(0).findViewById(R.id.config);
        config.performClick();
        WebView webView = edit.getView().findViewById(R.id.webViewEdit);
        assertTrue(idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null, 10000));
        // The page comes from the discovered LAN address, with origen=APP added.
        assertEquals("http://127.0.0.1/index.php?origen=APP", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, webView.getVisibility());

        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // JsResult is built directly with a no-op callback; the chrome client shows the alert
        // message as a toast.
        chrome.onJsAlert(webView, "", "Door opened", new JsResult(result -> { }));
        assertEquals("Door opened", ShadowToast.getTextOfLatestToast());
        JsResult confirm = new JsResult(result -> { });
        chrome.onJsConfirm(webView, "", "Close the door?", confirm);
        assertEquals("Close the door?", message(ShadowAlertDialog.getLatestAlertDialog()));
        // Backing out of the confirm dialog must cancel the JsResult, which makes the page's
        // confirm() return false.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(confirm).wasCancelled());

        // Back pressed on the fragment's view hides the web view again.
        edit.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(idleUntil(() -> webView.getVisibility() == View.GONE, 3000));
        // The test stops the device itself and clears the field, so tearDown does not stop it a
        // second time.
        device.stop();
        device = null;
        // The same config button now fails, and the dialog shows the CONNECTION_ERROR text.
        config.performClick();
        assertTrue(idleUntil(() -> shownDialog() != null, 10000));
        assertTrue(message(shownDialog()).startsWith("Cymevia 2 is unreachable."));
    }

    @Test
    public void editUserGivesTheLanAddressOnceTheDeviceIsDiscovered() throws Exception {
        startDevice(false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditUser.class)
                .putExtra("udi", UDI).putExtra("log", "admin").putExtra("pass", "secret");
        controller = Robolectric.buildActivity(EditUser.class, intent).setup();
        TextView description = controller.get().findViewById(R.id.descriptionEditText);
        // The LAN address is added to EditUser's description only once the device is discovered.
        assertTrue(idleUntil(() -> description.getText().toString().contains("Or use http://127.0.0.1 "), 10000));
    }
}
