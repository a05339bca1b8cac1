/*
 * Robolectric tests of the main tab screen: the three tabs and the options menu, the ADD button
 * starting NewGGG, the EDIT list showing, deleting and editing stored accounts, and EditUser's
 * loop threads across a pause and resume. launch keeps the activity controller, and tearDown takes
 * that controller through pause, stop and destroy. showTab switches tabs and waits before looking
 * up the fragment by its tag. loops finds the threads a given screen object created by reflection.
 */
package com.cymevia.cymevia;

import static com.cymevia.cymevia.Start.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.cymevia.cymevia.extensiones.SaveAPI;
import com.cymevia.cymevia.extensiones.devices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private ActivityController<CymeViaActivity> controller;

    @Before
    public void setUp() {
        // With Wi-Fi down, a stopped UDP receiver would keep waiting for it.
        Start.markWifiConnected(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Assumes the test called launch; otherwise controller is null here.
        controller.pause().stop().destroy();
    }

    private CymeViaActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(CymeViaActivity.class, launch).setup();
        return controller.get();
    }

    /**
     * The condition never holds, so idleUntil waits the full 300 ms, giving the fragment
     * transaction time to commit before the lookup by tag.
     */
    private Fragment showTab(int index, String tag) throws InterruptedException {
        CymeViaActivity activity = controller.get();
        ((FragmentTabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(index);
        idleUntil(() -> false, 300);
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The loop threads that this screen started and that still run. */
    private static int loops(Object screen) {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // this$0 is the outer-instance field of an inner class, so a thread counts only if its
            // class is nested in the screen's class and it was created by this very screen object,
            // not by another instance.
            if (thread.getClass().getEnclosingClass() == screen.getClass()
                    && ReflectionHelpers.getField(thread, "this$0") == screen) count++;
        }
        return count;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsThreeTabsWithTheCentreOneCurrentAndItsMenu() {
        CymeViaActivity activity = launch();
        FragmentTabHost host = activity.findViewById(android.R.id.tabhost);
        // Index 1 is the centre tab, Home, which is registered under the empty tag as checked
        // below.
        assertEquals(1, host.getCurrentTab());
        assertEquals("ADD", ((TextView) shadowOf(shadowOf(host).getSpecByTag("ADD")).getIndicatorAsView()).getText());
        assertEquals("EDIT", ((TextView) shadowOf(shadowOf(host).getSpecByTag("EDIT")).getIndicatorAsView()).getText());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("") instanceof Home);

        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.action_settings));
    }

    @Test
    public void addTabOpensNewGGG() throws Exception {
        CymeViaActivity activity = launch();
        showTab(0, "ADD").getView().findViewById(R.id.buttonAddDevice).performClick();
        assertEquals(NewGGG.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editTabListsTheStoreAndDeletesADevice() throws Exception {
        launch();
        LinearLayout list = showTab(2, "EDIT").getView().findViewById(R.id.layout_edit_cymevia);
        // With no stored device, the list holds a single placeholder row.
        assertEquals(1, list.getChildCount());
        assertEquals("   ANY ACCOUNT ADDED ", text(list.getChildAt(0), R.id.textViewTitulo));

        // Leaves EDIT before adding devices, so returning to it shows the two new rows checked
        // below.
        showTab(1, "");
        SaveAPI store = SaveAPI.createSaveAPI();
        store.addNewDevice(new devices("0123456789", "admin", "secret", "Front gate"));
        store.addNewDevice(new devices("abcdef0123", "guest", "pw", "Back gate"));
        list = showTab(2, "EDIT").getView().findViewById(R.id.layout_edit_cymevia);
        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0);
        // The title carries the row's account index, 0 for the first device.
        assertEquals("Account: 0:", text(first, R.id.textViewTitulo));
        assertEquals("Name: Front gate", text(first, R.id.textViewName));
        assertEquals("UDI: 0123456789", text(first, R.id.textViewUID));
        assertEquals(View.VISIBLE, first.findViewById(R.id.config).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.config).getVisibility());

        first.findViewById(R.id.deleteUser).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation names the device in single quotes.
        assertTrue(shadowOf(confirm).getMessage().toString().contains("'Front gate'"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the positive click queued on the main looper, so the store and the list are
        // updated before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, store.getCount());
        // Removing index 0 shifts the second device down to index 0.
        assertEquals("abcdef0123", store.getDevice(0).gggID);
        assertEquals(1, list.getChildCount());
        assertEquals("Name: Back gate", text(list.getChildAt(0), R.id.textViewName));
    }

    @Test
    public void editButtonOpensEditUserWithTheAccount() throws Exception {
        SaveAPI store = SaveAPI.createSaveAPI();
        launch();
        // The store is initialised with the launched activity before the device is added, so the
        // EDIT tab built next lists it.
        store.initSaveAPI(controller.get());
        store.addNewDevice(new devices("0123456789", "admin", "secret", "Front gate"));
        LinearLayout list = showTab(2, "EDIT").getView().findViewById(R.id.layout_edit_cymevia);
        list.getChildAt(0).findViewById(R.id.edit).performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(EditUser.class.getName(), intent.getComponent().getClassName());

        // Feeds the captured intent to a real EditUser, so its extras fill the three fields
        // checked below.
        ActivityController<EditUser> editUser = Robolectric.buildActivity(EditUser.class, intent).setup();
        EditUser activity = editUser.get();
        assertEquals("0123456789", text(activity.getWindow().getDecorView(), R.id.editTextIdentifierEditUser));
        assertEquals("admin", text(activity.getWindow().getDecorView(), R.id.editTextLoginEditUser));
        assertEquals("secret", text(activity.getWindow().getDecorView(), R.id.editTextPasswordEditUser));

        // Paused with an update queued, then resumed: the update is dropped, one loop runs again.
        Thread.sleep(1200);
        editUser.pause();
        shadowOf(Looper.getMainLooper()).idle();
        editUser.resume();
        TextView description = activity.findViewById(R.id.descriptionEditText);
        // The text rebuilt after resume starts with the remote https address made from the UDI.
        assertTrue(idleUntil(() -> description.getText().toString().startsWith("https://0123456789.my-cymevia.com"), 3000));
        // loops counts only threads tied to this EditUser object, so threads of other screens
        // cannot change the expected 1.
        assertTrue(idleUntil(() -> loops(activity) == 1, 3000));
        // Closed here because tearDown only closes the main controller.
        editUser.pause().stop().destroy();
    }
}
