/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification built from the
 * message's data map. onMessageReceived passes the data to sendNotification, which puts the url
 * into a MainActivity intent and creates the channel on Android O and later. It then posts the
 * notification that notificationBuilder assembles. Every message is posted under the same id, so a
 * newer one replaces the one still shown.
 */
package id.dalbenex.sics.utils.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import id.dalbenex.sics.R;
import id.dalbenex.sics.activities.main.MainActivity;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public static final String FCM_PARAM = "picture";
    private static final String CHANNEL_NAME = "FCM";
    private static final String CHANNEL_DESC = "Firebase Cloud Messaging";

    private int numMessages = 0;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        RemoteMessage.Notification notification = message.getNotification();
        sendNotification(notification, message.getData());
    }


    private void sendNotification(RemoteMessage.Notification notification, Map<String, String> data) {
        Bundle defaultBundle = new Bundle();
        defaultBundle.putString(FCM_PARAM, data.get(FCM_PARAM));

        // The data payload carries "title", "message" and "url" keys; a missing one stays null,
        // and without a url the tap opens the home page.
        String title=data.get("title");
        String pushMessage=data.get("message");
        String pushUrl=data.get("url");

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("pushUrl",pushUrl);
        // String concatenation prints a missing key as the text "null", so the log line still
        // appears for partial payloads.
        Log.d("PushNotif",title+" - "+pushMessage+" - "+pushUrl);

        // With request code 0 and FLAG_UPDATE_CURRENT, the same pending intent is reused for each
        // message and its extras are replaced. A tap therefore opens the most recent pushUrl.
        PendingIntent resultIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O. Creating "channel-01" again on each message leaves
        // the existing channel in place, so its settings are not reset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel channel = new NotificationChannel(
                    "channel-01","Channel Name",
                    NotificationManager.IMPORTANCE_HIGH
            );
            mNotificationManager.createNotificationChannel(channel);
        }


        Notification Notify = notificationBuilder(title,pushMessage,false,resultIntent,true);

        // The fixed id 1 makes each new push replace the previous one instead of stacking.
        mNotificationManager.notify(1, Notify);
    }

    private Notification notificationBuilder(String title,String message,boolean customSound,PendingIntent resultIntent,boolean autoCancel){
        // The channel id given here is overridden by setChannelId below, so the notification goes
        // to "channel-01", the channel created in sendNotification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,getString(R.string.notification_channel_id));
        builder.setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(autoCancel)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(resultIntent)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher))
                .setLights(Color.RED, 1000, 300)
                .setVibrate(new long[] { 100, 100, 100, 100, 100 })
                .setSmallIcon(R.mipmap.ic_launcher)
                .setChannelId("channel-01");

        return builder.build();
    }
}
