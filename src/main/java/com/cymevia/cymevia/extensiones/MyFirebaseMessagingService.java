/*
 * Receives Firebase Cloud Messaging messages and logs their sender and payloads. Only when
 * AppCymevia2 reports no visible activity does it post a system notification whose title and text
 * come from the message's data map. mostrarNotificacionSimple builds that notification on a
 * high-importance channel, and tapping it opens CymeViaActivity. sendNotification builds a similar
 * notification from a data map with its own keys and a time-based id.
 */
package com.cymevia.cymevia.extensiones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.cymevia.cymevia.AppCymevia2;
import com.cymevia.cymevia.CymeViaActivity;
import com.cymevia.cymevia.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Calendar;
import java.util.Map;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FirebaseMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("test", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("test", "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("test", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // Only show a notification when no activity of the app is visible.
        if (!AppCymevia2.isActivityVisible()){
            // Reads the "title" and "body" keys of the data payload, not of the notification
            // payload; a missing key passes null as that text.
            mostrarNotificacionSimple(this,remoteMessage.getData().get("title"),remoteMessage.getData().get("body"));
        }
    }

    /**
     * Create and show a notification built from the given title and message data.
     *
     */
    private void sendNotification(Map<String,String> data) {
        // CLEAR_TOP with SINGLE_TOP makes an existing CymeViaActivity at the top of the task
        // receive the intent instead of a new instance being started.
        Intent notificationIntent = new Intent(this, CymeViaActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap bitmaplarge = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Reads the "title" and "message" keys, unlike the "title"/"body" pair used in
        // onMessageReceived; no channel id is passed to this builder.
        Notification notif= new NotificationCompat.Builder(getApplicationContext())
                .setWhen(Calendar.getInstance().getTimeInMillis())
                .setContentTitle(data.get("title"))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(data.get("message")))
                .setContentText(data.get("message"))
                .setSmallIcon(R.drawable.smallicon)
                .setAutoCancel(true)
                .setTicker(data.get("title"))
                .setLargeIcon(bitmaplarge)
                .setDefaults(Notification.DEFAULT_SOUND
                        | Notification.DEFAULT_VIBRATE
                        | Notification.DEFAULT_LIGHTS)
                .setContentIntent(contentIntent)
                .build();

        // The id is the current time in milliseconds cut to its low 32 bits, so notifications
        // posted in different milliseconds usually get different ids and do not replace each
        // other.
        nm.notify((int) Calendar.getInstance().getTimeInMillis(), notif);

    }
    /**
     * nextInt(8999) yields 0..8998, so ids fall in 1000..9998; a new Random is created on each
     * call.
     */
    public int generateRandom(){
        Random random = new Random();
        return random.nextInt(8999) + 1000;
    }

    /**
     * Posts a notification that opens CymeViaActivity. Each call gets a random id, so earlier
     * notifications usually stay, but equal ids replace one another.
     */
    public void mostrarNotificacionSimple(Context context, String contentTitle, String contentText) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(context, CymeViaActivity.class);
        int idNotificacion = generateRandom();
        // Channels exist only from API 26 on; the builder below always names "channel-GGG2", which
        // older versions ignore.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "channel-GGG2";
            String channelName = "Channel GGG2";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(chan);
        }

        // Decodes the launcher icon through this service's resources rather than through the
        // passed context.
        Bitmap bitmaplarge = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

        NotificationCompat.Builder notificacionBuilder = new NotificationCompat.Builder(context, "channel-GGG2")
                .setSmallIcon(R.drawable.smallicon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setLargeIcon(bitmaplarge)
                .setAutoCancel(true);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(intent);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification reuses one
        // PendingIntent, updated to this latest intent.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notificacionBuilder.setContentIntent(pendingIntent);

        // A per-notification sound only takes effect below API 26; from then on the channel's
        // settings decide the sound.
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notificacionBuilder.setSound(notificationSound);

        Notification notificacion = notificacionBuilder.build();
        notificationManager.notify(idNotificacion, notificacion);

    }
}
