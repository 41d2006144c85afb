/*
 * Robolectric tests for QtJavaCustomBridge helpers that do not go through activity results:
 * removable storage lookup, links that fall back to store pages, opening files through the
 * FileProvider, the install permission, device stats and the home-screen shortcut broadcast. Each
 * test starts the app with AppTest.startApp, registers packages and intent filters on the shadow
 * package manager where the bridge must resolve intents, calls the bridge and reads the started
 * intent from the shadow activity. mountTable writes mount lines to the file named by the
 * MOUNT_TABLE environment variable, which the storage tests expect the bridge to read.
 */
package com.alrino.speedycraftmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.MimeTypeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private SpeedyCraftActivity activity;
    private Application app;
    private ShadowPackageManager packages;

    @Before
    public void startApp() throws Exception {
        activity = AppTest.startApp();
        app = RuntimeEnvironment.getApplication();
        packages = shadowOf(app.getPackageManager());
    }

    private void mountTable(String... lines) throws Exception {
        // The file is rewritten on each call, so a test sees only the lines it passes.
        FileWriter writer = new FileWriter(System.getenv("MOUNT_TABLE"));
        writer.write(String.join("\n", lines) + "\n");
        writer.close();
    }

    /** Installs an app whose activity handles the intent filter's action, data and type. */
    private void handler(String pkg, String action, String scheme, String type) throws Exception {
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        packages.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        // Implicit activity intents only match filters with the default category, so every filter
        // gets it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (action.equals(Intent.ACTION_MAIN)) {
            // A MAIN filter also gets LAUNCHER, which gives the package a launch intent.
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        if (type != null) {
            filter.addDataType(type);
        }
        packages.addIntentFilterForActivity(component, filter);
    }

    private Uri nextStarted() {
        // getNextStartedActivity removes the intent it returns, so each call sees the next start;
        // it throws if nothing was started.
        return shadowOf(activity).getNextStartedActivity().getData();
    }

    @Test
    public void microSdPathsAreTheRemovableCardsMountPoints() throws Exception {
        // Of these seven lines only three are expected back: the mount under /mnt/asec, the
        // read-only one, /data and tmpfs are left out, while the EXT4 mount, with its type in
        // capitals, still counts.
        mountTable("/dev/block/vold/179:65 /mnt/media_rw/sdcard1 vfat rw,dirsync,nosuid 0 0",
                "/dev/block/vold/public:179,129 /mnt/media_rw/B4FE-5315 exfat rw,nosuid 0 0",
                "/dev/block/vold/8:1 /storage/usbdisk EXT4 rw,seclabel 0 0",
                "/dev/block/vold/179:66 /mnt/asec/com.game-1 vfat rw,dirsync 0 0",
                "/dev/block/vold/179:67 /mnt/media_rw/locked vfat ro,dirsync 0 0",
                "/dev/block/dm-0 /data ext4 rw,seclabel 0 0",
                "tmpfs /dev tmpfs rw,nosuid 0 0");
        // Compared as sets, so the order of the returned paths does not matter.
        assertEquals(new HashSet<>(Arrays.asList("/mnt/media_rw/sdcard1", "/mnt/media_rw/B4FE-5315", "/storage/usbdisk")),
                QtJavaCustomBridge.JGetMicroSDPath());
    }

    @Test
    public void externalSdNeedsFiveHundredMegabytesFreeAndSkipsBuiltInStorage() throws Exception {
        File primary = Environment.getExternalStorageDirectory();
        // Primary storage is marked non-removable and listed first, so the bridge must skip it and
        // pick the card.
        ShadowEnvironment.setExternalStorageRemovable(primary, false);
        mountTable("/dev/block/vold/179:1 " + primary + " vfat rw 0 0",
                "/dev/block/vold/179:65 /mnt/media_rw/sdcard1 vfat rw 0 0");
        // 128000 blocks of 4096 bytes are 500 MB
        ShadowStatFs.registerStats("/mnt/media_rw/sdcard1", 256000, 128000, 128000);
        assertEquals("/mnt/media_rw/sdcard1", QtJavaCustomBridge.JExternalSDPath());
        ShadowStatFs.registerStats("/mnt/media_rw/sdcard1", 256000, 127999, 127999);
        assertEquals("", QtJavaCustomBridge.JExternalSDPath());
    }

    @Test
    public void viaTracksLinkFallsBackToMarketThenWebPage() throws Exception {
        // With checkActivities on, startActivity throws when no activity matches, so the bridge
        // must resolve each intent before starting it.
        shadowOf(app).checkActivities(true);
        // Handlers are added one by one: with only a browser the store web page opens, a market
        // handler makes the market link win, and a handler for the link's own scheme makes the
        // link itself win.
        handler("com.android.browser", Intent.ACTION_VIEW, "https", null);
        QtJavaCustomBridge.JIntentActionViewViaTracksMobile("vtm://route/7");
        assertEquals("https://play.google.com/store/apps/details?id=com.alrino.viatracksmobile", nextStarted().toString());
        handler("com.android.vending", Intent.ACTION_VIEW, "market", null);
        QtJavaCustomBridge.JIntentActionViewViaTracksMobile("vtm://route/7");
        assertEquals("market://details?id=com.alrino.viatracksmobile", nextStarted().toString());
        handler("com.alrino.viatracksmobile", Intent.ACTION_VIEW, "vtm", null);
        QtJavaCustomBridge.JIntentActionViewViaTracksMobile("vtm://route/7");
        assertEquals("vtm://route/7", nextStarted().toString());
    }

    @Test
    public void mobileWorkerLinkOpensStorePageUntilTheAppIsInstalled() throws Exception {
        shadowOf(app).checkActivities(true);
        handler("com.android.browser", Intent.ACTION_VIEW, "https", null);
        QtJavaCustomBridge.JIntentActionViewMobileWorker("mw://task/5");
        assertEquals("https://play.google.com/store/apps/details?id=com.mworker.mw", nextStarted().toString());
        handler("com.android.vending", Intent.ACTION_VIEW, "market", null);
        QtJavaCustomBridge.JIntentActionViewMobileWorker("mw://task/5");
        assertEquals("market://details?id=com.mworker.mw", nextStarted().toString());
        // The target package gets a launcher entry as well as its view filter before its own link
        // is expected to open.
        handler("com.mworker.mw", Intent.ACTION_MAIN, null, null);
        handler("com.mworker.mw", Intent.ACTION_VIEW, "mw", null);
        QtJavaCustomBridge.JIntentActionViewMobileWorker("mw://task/5");
        assertEquals("mw://task/5", nextStarted().toString());
    }

    @Test
    public void fileOpensForViewAndEditThroughTheFileProvider() throws Exception {
        // The mapping lets the bridge derive application/pdf from the extension.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        File file = new File(app.getFilesDir(), "report.pdf");
        file.createNewFile();
        // Files in the files folder are expected under the provider's files root.
        String uri = "content://com.alrino.speedycraftmobile.fileprovider/files/report.pdf";

        // Without any viewer installed, CanOpenFile must be false.
        assertFalse(QtJavaCustomBridge.CanOpenFile(file.getPath(), false));
        handler("com.viewer", Intent.ACTION_VIEW, null, "application/pdf");
        assertTrue(QtJavaCustomBridge.CanOpenFile(file.getPath(), false));
        assertTrue(QtJavaCustomBridge.OpenFile(file.getPath(), false));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getData().toString());
        assertEquals("application/pdf", view.getType());
        // Viewing must grant read access only, without write.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION,
                view.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));

        // Editing still fails while only a viewer is installed.
        assertFalse(QtJavaCustomBridge.OpenFile(file.getPath(), true));
        handler("com.editor", Intent.ACTION_EDIT, null, "application/pdf");
        assertTrue(QtJavaCustomBridge.CanOpenFile(file.getPath(), true));
        assertTrue(QtJavaCustomBridge.OpenFile(file.getPath(), true));
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(uri, edit.getData().toString());
        // Editing must grant both read and write access.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                edit.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));

        // A file in the cache folder gets no provider URI here, so both calls return false and
        // nothing is started.
        File outside = new File(app.getCacheDir(), "other.pdf");
        outside.createNewFile();
        assertFalse(QtJavaCustomBridge.CanOpenFile(outside.getPath(), false));
        assertFalse(QtJavaCustomBridge.OpenFile(outside.getPath(), false));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void installPermissionIsCheckedAndRequested() throws Exception {
        packages.setCanRequestPackageInstalls(false);
        assertFalse(QtJavaCustomBridge.JIntentCheckInstallPermission());
        // Without the permission the request opens this package's unknown-sources settings page
        // and reports true.
        assertTrue(QtJavaCustomBridge.JIntentRequestInstallPermission());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.alrino.speedycraftmobile", settings.getData().toString());

        packages.setCanRequestPackageInstalls(true);
        assertTrue(QtJavaCustomBridge.JIntentCheckInstallPermission());
        // Once granted, the request returns false and starts nothing.
        assertFalse(QtJavaCustomBridge.JIntentRequestInstallPermission());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void statsAreTheDevicesKeyValuePairs() throws Exception {
        // The phone-state permissions let the bridge read the device id for the IMEI entry.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PRIVILEGED_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // split takes a regular expression, so the pipe must be escaped.
        String[] pairs = QtJavaCustomBridge.JCollectStats().split("\\|");
        // Positions are fixed: BOARD comes first, MODEL tenth, SDK_INT nineteenth, IMEI twentieth
        // and ANDROID_ID last of the 22.
        assertEquals(22, pairs.length);
        assertEquals("BOARD=" + Build.BOARD, pairs[0]);
        assertEquals("MODEL=" + Build.MODEL, pairs[9]);
        assertEquals("VERSION.SDK_INT=35", pairs[18]);
        assertEquals("IMEI=356938035643809", pairs[19]);
        assertEquals("ANDROID_ID=a1b2c3", pairs[21]);
    }

    @Test
    public void shortcutBroadcastCarriesNameIconAndLaunchIntent() throws Exception {
        QtJavaCustomBridge.JAddHomeScreenShortcut();
        // The shortcut is requested by broadcast to the launcher, not by starting an activity.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", broadcast.getAction());
        assertEquals("SpeedyCraft Mobile", broadcast.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        // The icon is given as a resource name in package:type/name form.
        assertEquals("com.alrino.speedycraftmobile:drawable/icon", icon.resourceName);
        Intent launch = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(SpeedyCraftActivity.class.getName(), launch.getComponent().getClassName());
    }
}
