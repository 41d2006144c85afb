/*
 * Hosts the native program loaded in the static block and carries the results of platform requests
 * back to it through QtJavaCustomBridge. onCreate stores the running instance in a static field so
 * static bridge code can reach it through getQtActivityInstance, and prepares a partial wake lock
 * that the acquire and release methods toggle. onActivityResult routes the camera and gallery
 * request codes: the camera answer is the path held in strImagePath or an empty string, and
 * gallery picks are copied into strTempFilePath and handed on as one '|'-joined string.
 * onNewIntent handles the package installer's status and starts the confirmation screen when the
 * user must act.
 */
package com.alrino.speedycraftmobile;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class SpeedyCraftActivity extends Activity {
    public static final String QtTAG = "SpeedyCraftActivity.java"; // Used for debug prints

    /**
     * Set in onCreate, so it is null until the first onCreate and holds the most recently created
     * instance if the activity is recreated.
     */
    private static SpeedyCraftActivity m_instance;

    // Folder that JIntentActionGallery names for the picked files
    public static String strTempFilePath = "";
    // Photo file that createImageFile made for the camera
    public String strImagePath = "";

    /**
     * Created in onCreate, so the acquire and release methods must not be called before that. A
     * partial lock keeps the CPU running while the screen may turn off.
     */
    private PowerManager.WakeLock m_wakeLock;

    static {
        // The native program that draws the app's screens
        System.loadLibrary("SpeedyCraftMobile");
    }

    /**
     * Static so bridge code without a Context can reach the activity; returns null before onCreate
     * has run.
     */
    public static SpeedyCraftActivity getQtActivityInstance() {
        return m_instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_instance = this;
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        m_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SpeedyCraftMobile:WakeLock");
        // Without reference counting, one release undoes any number of earlier acquire calls
        // instead of needing one release per acquire.
        m_wakeLock.setReferenceCounted(false);
    }

    public void alrinoWakeLockAquire() {
        Log.i(QtTAG, "alrinoWakeLockAquire");
        // Taken without a timeout, so it is held until alrinoWakeLockRelease is called.
        m_wakeLock.acquire();
    }

    public void alrinoWakeLockRelease() {
        Log.i(QtTAG, "alrinoWakeLockRelease");
        m_wakeLock.release();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 43983 is the request code for taking a photo
        if (requestCode == 43983) {
            Log.i(QtTAG, "onActivityResult, camera result: " + resultCode);
            // A cancelled or failed capture reports an empty path, so the native side must treat
            // an empty string as no photo.
            QtJavaCustomBridge.imageCaptureDone(resultCode == RESULT_OK ? strImagePath : "");
        }
        // 10464113 is the request code for the gallery
        else if (requestCode == 10464113) {
            Log.i(QtTAG, "onActivityResult, gallery result: " + resultCode);
            String filesList = "";
            // On cancel data may be null; filesList then stays empty and filesSelected is still
            // called, so the native side always gets an answer.
            if (resultCode == RESULT_OK && data != null) {
                filesList = copySelectedFiles(data);
            }
            QtJavaCustomBridge.filesSelected(filesList);
        }
    }

    // Copies each picked document into strTempFilePath and returns their paths joined by '|'
    private String copySelectedFiles(Intent data) {
        StringBuilder sb = new StringBuilder();
        ClipData clip = data.getClipData();
        // A multi-select result carries a ClipData with one item per pick, while a single pick may
        // carry only data.getData(); a count of 1 with no clip makes the loop read that one URI.
        // Example: two picks give count 2, a lone picked URI gives count 1.
        int count = clip != null ? clip.getItemCount() : 1;
        for (int i = 0; i < count; i++) {
            Uri uri = clip != null ? clip.getItemAt(i).getUri() : data.getData();
            // An item without a URI is skipped and adds no separator.
            if (uri == null) {
                continue;
            }
            try {
                // The copy is named after the provider's display name, so two picks with the same
                // name end up in one file, the later overwriting the earlier.
                File file = new File(strTempFilePath, getDisplayName(uri));
                try (InputStream input = getContentResolver().openInputStream(uri);
                     OutputStream output = new FileOutputStream(file)) {
                    byte[] buffer = new byte[16384];
                    int n;
                    // read returns -1 only at end of stream, so the loop copies 16 KiB chunks
                    // until then.
                    while ((n = input.read(buffer)) >= 0) {
                        output.write(buffer, 0, n);
                    }
                }
                // The separator goes only between entries, so skipped or failed items leave no
                // empty field: a.jpg and b.png give "/dir/a.jpg|/dir/b.png".
                if (sb.length() > 0) {
                    sb.append('|');
                }
                sb.append(file.getAbsolutePath());
            } catch (Exception e) {
                // A failing item is logged and left out of the result; the other picks are still
                // returned.
                Log.w(QtTAG, "copySelectedFiles, ERROR! could not copy " + uri + ": " + e);
            }
        }
        return sb.toString();
    }

    private String getDisplayName(Uri uri) {
        // Fallback used when the query returns no cursor, no row or a null name.
        String name = uri.getLastPathSegment();
        Cursor cursor = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        return name;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The install status that JIntentActionInstallApk's PendingIntent sends back
        if (!"com.alrino.speedycraftmobile.SESSION_API_PACKAGE_INSTALLED".equals(intent.getAction())) {
            return;
        }
        Bundle extras = intent.getExtras();
        int status = extras.getInt(PackageInstaller.EXTRA_STATUS);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The system asks the user to confirm the install
            Log.i(QtTAG, "onNewIntent, install needs the user's confirmation");
            // EXTRA_INTENT holds the system's confirmation screen; starting it lets the user
            // approve the install.
            startActivity((Intent) extras.get(Intent.EXTRA_INTENT));
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            Log.i(QtTAG, "onNewIntent, install succeeded");
        } else {
            // Failures are only logged; nothing is reported to the native side.
            Log.w(QtTAG, "onNewIntent, install failed, status: " + status + ", message: " + extras.getString(PackageInstaller.EXTRA_STATUS_MESSAGE));
        }
    }
}
