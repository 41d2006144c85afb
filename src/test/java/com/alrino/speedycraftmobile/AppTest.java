/*
 * Robolectric tests for app start, push messages, token delivery and the wake lock, plus helpers
 * the other test classes share. startApp launches whichever activity the manifest marks as
 * launcher and returns it as SpeedyCraftActivity. nativeLog gathers the messages logged under the
 * SpeedyCraftNative tag, which the tests read as the record of calls reaching native code. receive
 * hands a message to MyGcmListenerService and returns the notification posted under id 0, and
 * writeSettings replaces the settings.xml that the mute test varies.
 */
package com.alrino.speedycraftmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.core.content.FileProvider;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** Starts the app as the launcher does: the manifest's MAIN/LAUNCHER entry. */
    static SpeedyCraftActivity startApp() throws Exception {
        // FileProvider caches its roots in a static map, and each test has other folders
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private to FileProvider, so reflection is needed to clear it.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Application app = RuntimeEnvironment.getApplication();
        // Resolving the launch intent from the manifest makes the tests fail if the launcher entry
        // is missing or points elsewhere.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activity = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start and resume, so onCreate has stored the instance and built the
        // wake lock before the activity is returned.
        return (SpeedyCraftActivity) Robolectric.buildActivity(activity, launch).setup().get();
    }

    static String nativeLog() {
        StringBuilder sb = new StringBuilder();
        // Each message becomes one line ending in '\n', so tests check the latest call with
        // endsWith.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SpeedyCraftNative")) {
            sb.append(item.msg).append('\n');
        }
        return sb.toString();
    }

    private static Notification receive(String title, String body) {
        Bundle bundle = new Bundle();
        // The gcm.n keys are read by RemoteMessage as notification fields, while site is a plain
        // data entry, which is why the log shows Data: {site=north}.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", title);
        bundle.putString("gcm.n.body", body);
        bundle.putString("site", "north");
        Robolectric.setupService(MyGcmListenerService.class).onMessageReceived(new RemoteMessage(bundle));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The service is expected to post its notification under id 0.
        return shadowOf(nm).getNotification(0);
    }

    private static NotificationChannel channel(Notification n) {
        // The channel is looked up by the notification's channel id, since from Android 8 the
        // sound is set on the channel.
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId());
    }

    private static void writeSettings(String xml) throws Exception {
        // MODE_PRIVATE replaces any earlier settings.xml in the files folder, so each call leaves
        // only the given XML.
        FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("settings.xml", Context.MODE_PRIVATE);
        out.write(xml.getBytes());
        out.close();
    }

    @Test
    public void appStartsFromLauncherAndKeepsItsInstance() throws Exception {
        SpeedyCraftActivity activity = startApp();
        // getQtActivityInstance must return the very activity that was just launched.
        assertSame(activity, SpeedyCraftActivity.getQtActivityInstance());
    }

    @Test
    public void pushMessageIsLoggedAndShown() throws Exception {
        Notification n = receive("Order 12", "Ready for pickup");
        assertEquals("Order 12", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ready for pickup", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Ready for pickup", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The small icon must be the app icon and tapping the notification must open
        // SpeedyCraftActivity.
        assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
        assertEquals(SpeedyCraftActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // From Android 8 the sound is the channel's
        assertNotNull(channel(n).getSound());
        // The service writes to scmlog.txt in the files folder; the log is passed as the assertion
        // message so a failure prints it.
        String log = new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "scmlog.txt").toPath()));
        assertTrue(log, log.contains("Title: Order 12\nBody: Ready for pickup\nData: {site=north}"));
    }

    @Test
    public void muteNotificationsSettingSilencesOnlyWhenOne() throws Exception {
        writeSettings("<Settings><MuteNotifications>1</MuteNotifications></Settings>");
        assertNull(channel(receive("a", "b")).getSound());
        writeSettings("<Settings><MuteNotifications>0</MuteNotifications></Settings>");
        assertNotNull(channel(receive("a", "b")).getSound());
    }

    @Test
    public void newTokenReachesNativeProgram() throws Exception {
        startApp();
        Robolectric.setupService(MyInstanceIDListenerService.class).onNewToken("token-42");
        assertTrue(nativeLog().contains("onSendRegistrationToServer: token-42"));
    }

    @Test
    public void wakeLockIsHeldThenReleased() throws Exception {
        startApp();
        QtJavaCustomBridge.JWakeLockAquire();
        // The latest wake lock is the one onCreate created, since startApp ran just before.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // A single release must drop the hold after one acquire.
        QtJavaCustomBridge.JWakeLockRelease();
        assertFalse(lock.isHeld());
    }
}
