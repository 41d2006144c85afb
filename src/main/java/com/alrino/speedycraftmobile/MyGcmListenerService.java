/*
 * Turns each incoming Firebase Cloud Messaging message into a local notification.
 * onMessageReceived collects the data map, title and body, appends them to scmlog.txt in the app's
 * files directory, then calls sendNotification. sendNotification asks muteSound whether to play a
 * sound, picks a sounding or silent channel, and posts a notification that opens
 * SpeedyCraftActivity when tapped. Every message uses notification ID 0, so a new one replaces the
 * one still showing.
 */
package com.alrino.speedycraftmobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;

public class MyGcmListenerService extends FirebaseMessagingService {

    private static final String TAG = "SpeedyCraft Mobile GCM";

    /**
     * Called when message is received.
     *
     * @param remoteMessage FCM message info
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "onMessageReceived...");

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        String strData = "";

        // The data map is logged in its toString form, such as {key=value}; with no data it stays
        // an empty string.
        if (remoteMessage.getData().size() > 0) {
            strData = remoteMessage.getData().toString();
            Log.d(TAG, "Notification data: " + strData);
        }

        String strBody = "";
        String strTitle = "";

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // Without a notification payload, title and body stay empty, so a data-only message
            // still posts a notification with blank text.
            strBody = remoteMessage.getNotification().getBody();
            Log.d(TAG, "Message Notification Body: " + strBody);
            strTitle = remoteMessage.getNotification().getTitle();
        }

        File logFile = new File(getFilesDir(), "scmlog.txt");
        // Append mode keeps earlier entries; any write failure is ignored so the notification is
        // still shown.
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.append("\nGCM Notification. Title: " + strTitle);
            writer.append("\nBody: " + strBody);
            writer.append("\nData: " + strData);
            writer.flush();
        } catch (Exception ex) {
        }
        // The body is both the collapsed text and the expanded big-text content.
        sendNotification(strTitle, strBody, strBody);
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param message GCM message received.
     */
    private void sendNotification(String title, String text, String message) {

        Intent intent = new Intent(this, SpeedyCraftActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // With FLAG_ONE_SHOT the intent fires only once; FLAG_IMMUTABLE is added only from Android
        // 6, where it exists.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0,
                intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_ONE_SHOT:PendingIntent.FLAG_ONE_SHOT);

        // A null sound means the builder plays none and the silent channel is chosen.
        Uri defaultSoundUri = null;
        if (!muteSound()) {
            defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        // From Android 8 a notification shows only on a channel, and the channel's sound wins, so a
        // muted message goes to a channel without sound.
        String channelId = defaultSoundUri == null ? "Silent notifications" : "Notifications";
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel with an existing ID keeps that channel's original sound, so each ID
        // keeps the sound set when it was first created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(defaultSoundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // Before Android 8 the light blinks orange, 5000 ms on and 5000 ms off; from 8 the
        // channel's settings apply instead.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setLights(Color.parseColor("#FF8C00"), 5000, 5000)
                .setContentIntent(pendingIntent);

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    // Reads the single-character MuteNotifications value from settings.xml; "1" means muted.
    private Boolean muteSound() {

        String strMute = "0";

        // A missing file or any read error leaves strMute at "0", so sound is on by default.
        try (FileInputStream fis = openFileInput("settings.xml")) {
            if (fis != null) {
                // available() is taken as the whole file size and read() is called once; bytes are
                // decoded with the platform charset.
                byte[] inputBuffer = new byte[fis.available()];
                fis.read(inputBuffer);
                String xmlstr = new String(inputBuffer);
                if (xmlstr.contains("MuteNotifications")) {
                    int nPos = xmlstr.indexOf("MuteNotifications");
                    // The name is 17 characters, so +18 skips it plus one character:
                    // "<MuteNotifications>1" yields "1". Only the first occurrence counts; if the
                    // name ends the file, substring throws and the default is kept.
                    strMute = xmlstr.substring(nPos + 18, nPos + 18 + 1);
                    Log.d("MyGcmListenerService", "strMute=" + strMute);
                }
            }
        } catch(Exception ex) {
            Log.e("MyGcmListenerService", "File not found: " + ex.toString());
        }

        if (strMute.equals("1")) {
            return true;
        } else {
            return false;
        }
    }


}
