/*
 * Handles Firebase token refreshes: fetches the new token, initializes the shared SaveAPI
 * singleton with this service as context, and stores the token in its in-memory regID field.
 */
package com.cymevia.cymevia.extensiones;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMInitializationService extends FirebaseInstanceIdService {

    private static final String TAG = "FCMInitializationService";

    @Override
    public void onTokenRefresh() {

        // Get Instance ID token.
        String deviceToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("test", "FCM Device Token refreshed");

        SaveAPI sh = SaveAPI.createSaveAPI();
        sh.initSaveAPI(this);

        sh.setRegID(deviceToken);

    }
}
