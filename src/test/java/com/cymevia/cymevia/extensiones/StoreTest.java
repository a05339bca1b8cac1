/*
 * Robolectric tests of SaveAPI. Adding a device whose UDI is already stored updates that entry's
 * login, password and name in place; calling initSaveAPI again keeps the entries, and removal
 * shifts later entries down. Removing the selected device clamps the current index and writes the
 * clamped value under "index" in the GGG2 preferences.
 */
package com.cymevia.cymevia.extensiones;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @Test
    public void addsUpdatesByUdiAndRemovesDevices() {
        SaveAPI store = SaveAPI.createSaveAPI();
        store.initSaveAPI(RuntimeEnvironment.getApplication());
        store.addNewDevice(new devices("0123456789", "admin", "secret", "Front gate"));
        store.addNewDevice(new devices("abcdef0123", "guest", "pw", "Back gate"));
        // Same UDI as the first device, so index 0 is updated and the count stays 2.
        store.addNewDevice(new devices("0123456789", "user", "new", "Main gate"));
        assertEquals(2, store.getCount());
        assertEquals("Main gate", store.getDevice(0).gggName);
        assertEquals("user", store.getDevice(0).gggLog);
        assertEquals("new", store.getDevice(0).gggPass);

        // A second init must neither lose nor duplicate the two entries.
        store.initSaveAPI(RuntimeEnvironment.getApplication());
        assertEquals(2, store.getCount());
        store.removeDevice(store.getDevice(0));
        assertEquals(1, store.getCount());
        assertEquals("abcdef0123", store.getDevice(0).gggID);
    }

    @Test
    public void currentDeviceIndexIsClampedToTheList() {
        SaveAPI store = SaveAPI.createSaveAPI();
        store.initSaveAPI(RuntimeEnvironment.getApplication());
        store.addNewDevice(new devices("0123456789", "admin", "secret", "Front gate"));
        store.addNewDevice(new devices("abcdef0123", "guest", "pw", "Back gate"));
        store.saveCurrentDevice(1);
        assertEquals(1, store.getCurrentDevice());
        // Removing the last device while it is current pulls the index from 1 back to 0.
        store.removeDevice(store.getDevice(1));
        assertEquals(0, store.getCurrentDevice());
        assertEquals(0, RuntimeEnvironment.getApplication()
                .getSharedPreferences("GGG2", Context.MODE_PRIVATE).getInt("index", -1));
    }
}
