/*
 * Robolectric tests of push handling. deliver starts MyFirebaseMessagingService with an intent
 * carrying from, title and body, then returns every notification the shadow NotificationManager
 * has posted so far, so counts build up across calls within a test. The token test starts
 * FCMInitializationService and checks that the token is stored in SaveAPI.
 */
package com.cymevia.cymevia.extensiones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cymevia.cymevia.CymeViaActivity;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static List<Notification> deliver(String title, String body) {
        Intent message = new Intent(RuntimeEnvironment.getApplication(), MyFirebaseMessagingService.class)
                .putExtra("from", "sender").putExtra("title", title).putExtra("body", body);
        // startCommand passes the intent to the service as if the system had started it.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    @Test
    public void messageIsShownOnlyWhileNoActivityIsVisible() {
        List<Notification> shown = deliver("Gate", "Gate opened");
        assertEquals(1, shown.size());
        assertEquals("channel-GGG2", shown.get(0).getChannelId());
        assertEquals("Gate", shadowOf(shown.get(0)).getContentTitle());
        assertEquals("Gate opened", shadowOf(shown.get(0)).getContentText());
        // The second message adds a second notification instead of replacing the first.
        assertEquals(2, deliver("Gate", "Gate closed").size());

        ActivityController<CymeViaActivity> controller = Robolectric.buildActivity(CymeViaActivity.class).setup();
        // With CymeViaActivity resumed, AppCymevia2 counts a visible activity, so nothing is
        // posted and the count stays 2.
        assertEquals(2, deliver("Gate", "Gate opened").size());
        controller.pause().stop().destroy();
    }

    @Test
    public void tokenRefreshStoresTheToken() {
        Robolectric.buildService(FCMInitializationService.class).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        assertFalse(token.isEmpty());
        assertEquals(token, SaveAPI.createSaveAPI().getRegID());
    }
}
