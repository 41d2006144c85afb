/*
 * Robolectric tests that drive the activity's result and new-intent paths through
 * QtJavaCustomBridge and check what reaches the native side by reading the log that
 * AppTest.nativeLog collects. Each test starts a fresh activity with AppTest.startApp, triggers a
 * request through the bridge, takes the started intent from the shadow activity and feeds a result
 * back with receiveResult. document builds content URIs through the app's FileProvider, so
 * copySelectedFiles reads them through the content resolver as it would real picks. Camera
 * capture, gallery picks, APK install and install status are covered.
 */
package com.alrino.speedycraftmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ActivityResultsTest {
    private SpeedyCraftActivity activity;
    private Application app;

    @Before
    public void startApp() throws Exception {
        activity = AppTest.startApp();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Writes the content into the files folder and returns a content URI under the provider
     * authority; the file name becomes the display name, so the copies keep it.
     */
    private Uri document(String name, String content) throws Exception {
        File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), content.getBytes());
        return FileProvider.getUriForFile(app, "com.alrino.speedycraftmobile.fileprovider", file);
    }

    @Test
    public void photoGoesToAProviderFileAndItsPathToTheNativeProgram() throws Exception {
        // The bridge must report the capture as started and use request code 43983, the one
        // onActivityResult checks.
        assertTrue(QtJavaCustomBridge.JIntentActionCamera());
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(43983, started.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        // Before launching the camera the bridge must have created an empty file in the app's
        // external Pictures folder and stored its path in strImagePath.
        File photo = new File(activity.strImagePath);
        assertEquals(0, photo.length());
        assertTrue(photo.exists());
        assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath(), photo.getParent());
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI maps that file to the provider's pictures root, so the camera app writes
        // straight into it.
        assertEquals("content://com.alrino.speedycraftmobile.fileprovider/pictures/" + photo.getName(), output.toString());

        // RESULT_OK must send the stored path; the following cancel must send nothing after the
        // colon.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(AppTest.nativeLog().endsWith("imageCaptureDone: " + photo.getPath() + "\n"));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(AppTest.nativeLog().endsWith("imageCaptureDone: \n"));
    }

    @Test
    public void pickedFilesAreCopiedIntoTheTempFolderAndHandedOnAsOneString() throws Exception {
        // The test creates the folder itself, since copySelectedFiles writes into it without
        // creating it.
        File folder = new File(app.getCacheDir(), "picked");
        folder.mkdirs();
        // The true argument must turn on EXTRA_ALLOW_MULTIPLE, checked below.
        QtJavaCustomBridge.JIntentActionGallery(folder.getPath(), true);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10464113, started.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        assertEquals("image/*", started.intent.getType());
        assertTrue(started.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // Two items in one ClipData exercise the multi-select branch of copySelectedFiles.
        ClipData clip = ClipData.newRawUri("", document("a.jpg", "first"));
        clip.addItem(new ClipData.Item(document("b.png", "second")));
        Intent two = new Intent();
        two.setClipData(clip);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, two);
        // Paths come back in clip order, joined by '|', with no trailing separator.
        assertTrue(AppTest.nativeLog().endsWith("filesSelected: " + folder + "/a.jpg|" + folder + "/b.png\n"));
        assertEquals("first", new String(Files.readAllBytes(new File(folder, "a.jpg").toPath())));
        assertEquals("second", new String(Files.readAllBytes(new File(folder, "b.png").toPath())));

        // A single URI with no ClipData goes through the data.getData branch.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(document("c.gif", "third")));
        assertTrue(AppTest.nativeLog().endsWith("filesSelected: " + folder + "/c.gif\n"));
        // A cancel with null data must still call filesSelected, with an empty list.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(AppTest.nativeLog().endsWith("filesSelected: \n"));
    }

    @Test
    public void apkIsCommittedAndItsStatusComesBackToTheActivity() throws Exception {
        // With the permission granted the bridge goes on to open and commit a session.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        File apk = new File(app.getFilesDir(), "update.apk");
        Files.write(apk.toPath(), new byte[40000]);
        assertTrue(QtJavaCustomBridge.JIntentActionInstallApk(Uri.fromFile(apk).toString()));
        // The status PendingIntent targets this activity, so its intent shows up as a started
        // activity carrying the action that onNewIntent checks.
        Intent status = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.alrino.speedycraftmobile.SESSION_API_PACKAGE_INSTALLED", status.getAction());
        assertEquals(SpeedyCraftActivity.class.getName(), status.getComponent().getClassName());

        // An APK that cannot be read is not committed and not reported as started
        assertFalse(QtJavaCustomBridge.JIntentActionInstallApk(Uri.fromFile(new File(app.getFilesDir(), "missing.apk")).toString()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void apkWithoutInstallPermissionOpensNoSession() throws Exception {
        // Without the permission the bridge must return false before any session is created, which
        // the empty session list and the missing status intent prove.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        File apk = new File(app.getFilesDir(), "update.apk");
        Files.write(apk.toPath(), new byte[100]);
        assertFalse(QtJavaCustomBridge.JIntentActionInstallApk(Uri.fromFile(apk).toString()));
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void installStatusStartsConfirmationOnlyWhenTheUserMustAct() throws Exception {
        // The confirmation intent is built here so the test can check that onNewIntent starts
        // exactly the one it was given.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        Intent status = new Intent("com.alrino.speedycraftmobile.SESSION_API_PACKAGE_INSTALLED");
        status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION);
        status.putExtra(Intent.EXTRA_INTENT, confirm);
        // Called directly, as the system delivers the status to the already running activity.
        activity.onNewIntent(status);
        assertEquals(confirm.getAction(), shadowOf(activity).getNextStartedActivity().getAction());

        // The same intent is reused; EXTRA_INTENT is still present, so this shows a failure status
        // never starts it.
        status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        status.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_INVALID_APK");
        activity.onNewIntent(status);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
