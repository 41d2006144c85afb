/*
 * Connects the Qt/C++ side of the app to Android services. It finds a removable storage path by
 * parsing the output of the shell command "mount", starts intents for camera capture, the file
 * picker, and viewing or editing files through the app's FileProvider, and opens other apps or
 * their store pages. It also installs APKs through PackageInstaller sessions and reports device
 * details. Every method is static and reaches the platform through
 * SpeedyCraftActivity.getQtActivityInstance(), so that activity must exist before any call. Camera
 * and picker results return to that activity through their request codes, and createImageFile and
 * JIntentActionGallery leave paths in the activity's fields for that later handling.
 */
package com.alrino.speedycraftmobile;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

public class QtJavaCustomBridge {
    public static final String QtTAG = "QtJavaCustomBridge.java"; // Used for debug prints

    /**
     * Returns the first mount point from JGetMicroSDPath that is not the primary external storage,
     * but only if StatFs reports at least 500 MB free on it. Otherwise it returns an empty string.
     * If StatFs throws, the candidate is returned without the free-space check. Example: a
     * candidate "/storage/card" with 2,000 MB free is returned, while the same card with 300 MB
     * free gives "".
     */
    public static String JExternalSDPath()
    {
        String pathExtSD = "";
        HashSet<String> mountSet = JGetMicroSDPath();
        long sizeInMB = 0;
        long sizeFreeInMB = 0;

        // An empty set skips both the checks and the debug log, and the method returns "".
        if (mountSet.size() > 0) {
            // First check if mountSet contains a phisically external storage (not represented by SDcard or emulated)
            String pathCandidate = "";
            // The loop drops an entry equal to the primary external storage directory when that
            // storage is not removable or the entry is "/mnt/sdcard". It stops at the first other
            // entry. HashSet iteration order is unspecified, so with several cards the one chosen
            // is not fixed.
            Iterator<String> iterator = mountSet.iterator();
            while (iterator.hasNext()) {
                String item = iterator.next();
                if (item.equals(Environment.getExternalStorageDirectory().toString()) && (!Environment.isExternalStorageRemovable() || item.equals("/mnt/sdcard"))) {
                    iterator.remove();
                } else {
                    pathCandidate = item;
                    break;
                }
            }

            if (pathCandidate != "") {
                // Get statistics of the external SD card
                try {
                    StatFs statfs = new StatFs(pathCandidate);
                    // The cast makes the multiplication use long arithmetic. The int product would
                    // overflow on large partitions: 4096-byte blocks × 1,000,000 blocks is
                    // 4,096,000,000 bytes, which is above Integer.MAX_VALUE.
                    long partitionSize = (long) statfs.getBlockSize() * statfs.getBlockCount();
                    long partitionFree = (long) statfs.getBlockSize() * statfs.getAvailableBlocks();
                    // 1048576 is 1024 × 1024, so integer division gives whole megabytes rounded
                    // down. For example, 524,288,000 free bytes gives exactly 500, which just
                    // meets the threshold below.
                    sizeInMB = partitionSize / 1048576;
                    sizeFreeInMB = partitionFree / 1048576;
                } catch (Exception e) {
                    // If statistics fail, the candidate is still used, since its free space cannot
                    // be judged.
                    pathExtSD = pathCandidate;
                    Log.i(QtTAG, "External SD: could not get statistics");
                    return pathExtSD;
                }
                // Only use the card if at least 500 MB are free
                if (sizeFreeInMB >= 500) {
                    pathExtSD = pathCandidate;
                }
            }
            // Print statistics for debug
            try {
                // Logs the set after removals, the primary storage path and whether it is
                // removable, and the sizes. Both sizes stay 0 when no candidate was found.
                Log.i(QtTAG, "External SD:  " + mountSet.toString() + " " + Environment.getExternalStorageDirectory() + " " + Environment.isExternalStorageRemovable() + " " + sizeInMB + " "
                        + sizeFreeInMB);
            } catch (Exception e) {
                Log.i(QtTAG, "External SD: could not get statistics");
                return pathExtSD;
            }
        }

        return pathExtSD;
    }

    /**
     * Runs "mount", collects all of its output, and keeps each token starting with "/" from the
     * lines that match the regex and do not mention "asec". Tokens that themselves contain "vold"
     * are dropped. Example: from "/dev/block/vold/x /storage/card vfat rw,..." the device token
     * contains "vold" and is dropped, and "/storage/card" is kept. If the command fails, the
     * result is an empty set.
     */
    public static HashSet<String> JGetMicroSDPath() {
        HashSet<String> parsedList = new HashSet<String>();
        // (?i) makes the match case-insensitive. The line must mention vold, then one of the
        // listed filesystem names, then "rw" somewhere after it.
        String microSDRegex = "(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*";
        String mount = "";

        try {
            // Error output is merged into the same stream, so it goes through the same line
            // filter. waitFor blocks the calling thread until the command exits, and the output is
            // read afterwards.
            Process process = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
            process.waitFor();
            InputStream stream = process.getInputStream();
            byte[] buffer = new byte[1024];
            int count;

            while ((count = stream.read(buffer)) != -1) {
                // Each chunk is decoded with the platform default charset and appended to the full
                // text.
                mount += new String(buffer, 0, count);
            }

            stream.close();
        }
        catch (Exception e) {
            // On failure, mount keeps whatever was read so far, possibly nothing, so parsing
            // yields a partial or empty set instead of an exception.
            e.printStackTrace();
        }

        String[] lines = mount.split("\n");

        for (String line : lines) {
            // Lowercasing with Locale.US keeps these substring tests independent of the device
            // language.
            if (!line.toLowerCase(Locale.US).contains("asec")) {
                if (line.matches(microSDRegex)) {
                    String[] parts = line.split(" ");
                    for (String part : parts) {
                        if (part.startsWith("/")) {
                            if (!part.toLowerCase(Locale.US).contains("vold")) {
                                parsedList.add(part);
                            }
                        }
                    }
                }
            }
        }
        return parsedList;
    }

    /**
     * Creates an empty JPEG through createImageFile, which also records its path on the activity,
     * and wraps it in a FileProvider URI. It then starts the capture intent with that URI as the
     * output target. A true result only means the camera activity was started; the photo arrives
     * later through the activity result for request code 43983. The method returns false if file
     * creation or the start fails.
     */
    public static boolean JIntentActionCamera() {
        Log.d(QtTAG, "JIntentActionCamera()");
        File photoFile;
        try {
            photoFile = createImageFile();
        }
        catch (IOException ex) {
            Log.w(QtTAG, "JIntentActionCamera(), Exception thrown while creating temp image file to save camera image");
            return false;
        }

        if (photoFile == null) {
            Log.w(QtTAG, "JIntentActionCamera(), failed to create temp file to save camera image");
            return false;  // Error occurred while creating the File
        } else {
            // getUriForFile throws IllegalArgumentException if this authority or the file's
            // directory is not configured for the FileProvider. Such an exception leaves this
            // method uncaught.
            Uri photoURI = FileProvider.getUriForFile(SpeedyCraftActivity.getQtActivityInstance(),
                    "com.alrino.speedycraftmobile.fileprovider",
                    photoFile);
            Log.d(QtTAG, "JIntentActionCamera(), photoURI: " + photoURI);

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            // The grants let the camera app write the picture into the app's URI, which it could
            // not otherwise access.
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                Log.i(QtTAG, "JIntentActionCamera(), build version LOLLIPOP or older, add ClipData and Read/Write flags");
                // Older versions only grant the uri permissions through ClipData
                ClipData clip = ClipData.newRawUri("", photoURI);
                takePictureIntent.setClipData(clip);
            }
            try {
                Log.i(QtTAG, "JIntentActionCamera(), start activity for camera intent");
                // 43983 is the request code for taking a photo
                SpeedyCraftActivity.getQtActivityInstance().startActivityForResult(takePictureIntent, 43983);
            } catch (Exception e) {
                Log.w(QtTAG, "JIntentActionCamera(), exception thrown when calling startActivityForResult(): " + e);
                return false;
            }
        }
        return true;
    }


    // Opens the url in Via Tracks Mobile, or its store page if the app is missing
    public static void JIntentActionViewViaTracksMobile (final String urlQT) {
        Log.i(QtTAG, "JIntentActionViewViaTracksMobile: url=" + urlQT);
        try {
            // Tries the URL first. If no app handles it, the method falls back to the market:
            // store page, then to the web store page.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlQT) );
            SpeedyCraftActivity.getQtActivityInstance().startActivity(intent);
            Log.i(QtTAG, "JIntentActionViewViaTracksMobile, activity for VTM started");
        }
        catch(ActivityNotFoundException e) {
            Log.w(QtTAG, "JIntentActionViewViaTracksMobile, activity for VTM not found! Launch Google Play instead.");
            try {
                SpeedyCraftActivity.getQtActivityInstance().startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.alrino.viatracksmobile")));
            }
            catch (ActivityNotFoundException e2) {
                Log.w(QtTAG, "JIntentActionViewViaTracksMobile, activity for Google Play not found! Go to web page instead.");
                // This last fallback has no catch, so an ActivityNotFoundException here propagates
                // to the caller.
                SpeedyCraftActivity.getQtActivityInstance().startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.alrino.viatracksmobile")));
            }
        }
    }

    // Opens the url in Mobile Worker, or its store page if the app is not installed
    public static void JIntentActionViewMobileWorker (final String urlQT) {
        Log.i(QtTAG, "JIntentActionViewMobileWorker: url=" + urlQT);

        try {
            // getLaunchIntentForPackage returns null when the package has no launchable activity.
            // In that case only the store page is opened and the URL itself is never tried.
            if ( SpeedyCraftActivity.getQtActivityInstance().getPackageManager().getLaunchIntentForPackage( "com.mworker.mw" ) == null ) {
                // The MW App is not installed, open its store page instead
                try {
                    SpeedyCraftActivity.getQtActivityInstance().startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.mworker.mw")));
                }
                catch (ActivityNotFoundException e2) {
                    Log.w(QtTAG, "JIntentActionViewMobileWorker, activity for Google Play not found! Go to web page instead.");
                    SpeedyCraftActivity.getQtActivityInstance().startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.mworker.mw")));
                }
                return;
            }
        } catch (Exception e) {
            Log.w(QtTAG, "JIntentActionViewMobileWorker, unable to find Mobile Worker app using getLaunchIntentForPackage. Error: " + e.toString());
            // Wasn't able to find the MW App using method above - try using the more "traditional" method instead
        }

        // Reached when the app has a launch intent or the lookup threw. A failure here is only
        // logged, with no store fallback.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlQT) );
            SpeedyCraftActivity.getQtActivityInstance().startActivity(intent);
            Log.i(QtTAG, "JIntentActionViewMobileWorker, activity for MW app started");
        }
        catch(ActivityNotFoundException e) {
            Log.w(QtTAG, "JIntentActionViewMobileWorker, activity for MW app not found! ");
        }
    }

    /**
     * Builds the same FileProvider URI and MIME type as OpenFile and reports whether any activity
     * resolves the VIEW or EDIT intent, without starting it. Any exception gives false, including
     * a file outside the provider's configured paths.
     */
    public static boolean CanOpenFile(final String filename, boolean edit) {
        try {
            Context context = SpeedyCraftActivity.getQtActivityInstance().getApplicationContext();
            if (context == null) {
                Log.w(QtTAG, "CanOpenFile, ERROR! Failed to get app context");
                return false;
            }
            Uri documentUri = FileProvider.getUriForFile(
                    context,
                    "com.alrino.speedycraftmobile.fileprovider",
                    new File(filename));

            // The provider derives the type from the file name's extension.
            String mimeType = context.getContentResolver().getType(documentUri);
            Intent intent = new Intent();
            intent.setDataAndType(documentUri, mimeType);

            if (edit) {
                intent.setAction(Intent.ACTION_EDIT);
            } else {
                intent.setAction(Intent.ACTION_VIEW);
            }

            // resolveActivity returns null when no installed activity matches the action, data and
            // type together.
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                Log.i(QtTAG, "CanOpenFile, no app available to handle intent for file: " + filename + ", mimeType: " + mimeType + ", edit: " + edit);
                return false;
            }

            return true;
        }
        catch (Exception e) {
            Log.w(QtTAG, "CanOpenFile, ERROR: " + e);
            return false;
        }
    }

    /**
     * Starts app to view or edit file
     *
     * @param filename The full filename in the device file system, to be viewed or edited
     * @param edit True if the file shall be edited, false for view only
     * @return true if successful
     */
    public static boolean OpenFile(final String filename, boolean edit) {
        try {
            Log.i(QtTAG, "OpenFile, filename: " + filename + ", edit: " + edit);
            Context context = SpeedyCraftActivity.getQtActivityInstance().getApplicationContext();
            if (context == null) {
                Log.w(QtTAG, "OpenFile ERROR! Failed to get app context");
                return false;
            }
            Uri documentUri = FileProvider.getUriForFile(
                    context,
                    "com.alrino.speedycraftmobile.fileprovider",
                    new File(filename));
            Log.i(QtTAG, "OpenFile, uri: " + documentUri);

            String mimeType = context.getContentResolver().getType(documentUri);  // Mime type from the file extension
            Log.i(QtTAG, "OpenFile, mimeType: " + mimeType);
            Intent intent = new Intent();
            intent.setDataAndType(documentUri, mimeType);
            // The read grant is always added because the receiving app cannot open a content URI
            // of this provider without it.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, documentUri);
            if (edit) {
                intent.setAction(Intent.ACTION_EDIT);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Only edit mode checks for a handler up front. In view mode with no handler,
                // startActivity throws ActivityNotFoundException, and the catch below turns it
                // into false.
                if (intent.resolveActivity(context.getPackageManager()) == null) {
                    Log.w(QtTAG, "OpenFile, no app available to edit!");
                    return false;
                }
                Log.i(QtTAG, "OpenFile, starting Edit activity");
            } else {
                intent.setAction(Intent.ACTION_VIEW);
                Log.i(QtTAG, "OpenFile, starting View activity");
            }
            SpeedyCraftActivity.getQtActivityInstance().startActivity(intent);
            Log.i(QtTAG, "OpenFile, SUCCESS!");
            return true;
        }
        catch (Exception e) {
            Log.w(QtTAG, "OpenFile, ERROR: " + e);
            return false;
        }
    }

    /**
     * On API 26 and above this returns PackageManager.canRequestPackageInstalls(). Older versions
     * need no such permission, so they return true. Any exception gives false.
     */
    public static boolean JIntentCheckInstallPermission() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Build.VERSION_CODES.O is API 26 / OREO
                PackageManager pm = SpeedyCraftActivity.getQtActivityInstance().getPackageManager();
                if (pm.canRequestPackageInstalls()) {
                    Log.i(QtTAG, "JIntentCheckInstallPermission, permission granted, return true");
                    return true;
                }  else {
                    Log.i(QtTAG, "JIntentCheckInstallPermission, permission not granted, return false");
                    return false;
                }
            } else {
                Log.i(QtTAG, "JIntentCheckInstallPermission, SDK version < 26, permission not needed, return true");
                return true;
            }
        } catch (Exception e) {
            Log.i(QtTAG, "JIntentCheckInstallPermission, ERROR: " + e);
            return false;
        }
    }

    /**
     * The result means the settings screen was opened: true only on API 26 and above while the
     * permission is still missing. It returns false when the permission is already granted, on
     * older versions, or on error. The user's choice is not reported here, so callers must check
     * again with JIntentCheckInstallPermission.
     */
    public static boolean JIntentRequestInstallPermission() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Build.VERSION_CODES.O is API 26 / OREO
                PackageManager pm = SpeedyCraftActivity.getQtActivityInstance().getPackageManager();
                if (pm.canRequestPackageInstalls()) {
                    Log.i(QtTAG, "JIntentRequestInstallPermission, permission already granted, return false");
                    return false;
                }
                else {
                    Log.i(QtTAG, "JIntentRequestInstallPermission, permission not granted, open settings, return true");

                    Context context = SpeedyCraftActivity.getQtActivityInstance().getApplicationContext();
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    // A "package:" URI with this app's package name makes the settings screen show
                    // the unknown-sources switch for this app only.
                    intent.setData(Uri.parse(String.format("package:%s", context.getPackageName())));
                    SpeedyCraftActivity.getQtActivityInstance().startActivity(intent);

                    return true;
                }
            } else {
                Log.i(QtTAG, "JIntentRequestInstallPermission, SDK version < 26, request not needed, return false");
                return false;
            }
        } catch (Exception e) {
            Log.i(QtTAG, "JIntentRequestInstallPermission, ERROR: " + e);
            return false;
        }
    }

    // Using PackageInstaller session API to install APKs for versions Android 5 or newer
    public static boolean JIntentActionInstallApk(final String filename)
    {
        Log.i(QtTAG, "JIntentActionInstallApk, filename: " + filename);
        // The session is declared outside the try so every catch block can abandon it, which
        // discards data already staged in it.
        PackageInstaller.Session session = null;
        try {
            // Below API 21 the session API is not used. The filename is parsed as a URI and handed
            // to the system install screen instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Log.i(QtTAG, "JIntentActionInstallApk - API < 21, start activity with intent ACTION_INSTALL_PACKAGE");
                Intent promptInstall = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                Uri fileUri = Uri.parse(filename);
                Context context = SpeedyCraftActivity.getQtActivityInstance().getApplicationContext();
                ApplicationInfo appInfo = context.getApplicationInfo();
                promptInstall.setData(fileUri);
                promptInstall.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                promptInstall.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, false);
                promptInstall.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                promptInstall.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, appInfo.packageName);
                SpeedyCraftActivity.getQtActivityInstance().startActivity(promptInstall);
                return true;
            } else {
                // Using Package Installer session API possible

                if (!JIntentCheckInstallPermission()) {
                    Log.w(QtTAG, "JIntentActionInstallApk - ERROR! Cannot install APK, permission not granted!");
                    return false;
                }
                PackageManager pm = SpeedyCraftActivity.getQtActivityInstance().getPackageManager();
                PackageInstaller packageInstaller = pm.getPackageInstaller();
                Log.i(QtTAG, "JIntentActionInstallApk - got packageInstaller");
                // MODE_FULL_INSTALL means the session carries a complete APK, not a partial update
                // of an installed one.
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                Log.i(QtTAG, "JIntentActionInstallApk - set SessionParams");
                // The order matters: create, then open, then write the APK, then commit. Writing
                // needs an open session, and commit seals the data written before it.
                int sessionId = packageInstaller.createSession(params);
                session = packageInstaller.openSession(sessionId);
                Log.i(QtTAG, "JIntentActionInstallApk - session opened");
                Context context = SpeedyCraftActivity.getQtActivityInstance().getApplicationContext();
                addApkToInstallSession(context, filename, session);
                Log.i(QtTAG, "JIntentActionInstallApk - apk added to session");
                // The install status comes back to SpeedyCraftActivity as an intent with this
                // custom action, which lets the activity tell it apart from other intents.
                Intent callbackIntent = new Intent(context, SpeedyCraftActivity.class);
                callbackIntent.setAction("com.alrino.speedycraftmobile.SESSION_API_PACKAGE_INSTALLED");
                int flag = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Flag need to make pending intent mutable
                    flag = PendingIntent.FLAG_MUTABLE;
                }
                // The installer adds status extras to the fired intent, which needs a mutable
                // PendingIntent, and from API 31 on mutability must be stated explicitly.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, callbackIntent, flag);
                // commit is asynchronous, so true means the session was submitted, not that the
                // APK is installed.
                session.commit(pendingIntent.getIntentSender());
                Log.i(QtTAG, "JIntentActionInstallApk - commited");
                return true;
            }
        } catch (IOException e1) {
            Log.w(QtTAG, "JIntentActionInstallApk - ERROR! IOException: " + e1);
            if (session != null) {
                session.abandon();
            }
            return false;
        } catch (RuntimeException e2) {
            Log.w(QtTAG, "JIntentActionInstallApk - ERROR! RuntimeException: " + e2);
            if (session != null) {
                session.abandon();
            }
            return false;
        } catch (Exception e3) {
            Log.w(QtTAG, "JIntentActionInstallApk - ERROR! Exception: " + e3);
            if (session != null) {
                session.abandon();
            }
            return false;
        }
    }

    /**
     * Copies the content at the filename, parsed as a URI, into the session entry "package" in 16
     * KiB chunks. A length of -1 tells the installer the size is unknown. Try-with-resources
     * closes both streams before returning, and the written data must be closed before the caller
     * commits.
     */
    private static void addApkToInstallSession(Context context, String filename, PackageInstaller.Session session) throws IOException {
        Log.i(QtTAG, "addApkToInstallSession " + filename);
        Uri fileUri = Uri.parse(filename);
        try (OutputStream sessionStream = session.openWrite("package", 0, -1);
             InputStream fileStream = context.getContentResolver().openInputStream(fileUri)) {
            // openInputStream can return null. Turning that into an IOException makes the caller
            // abandon the session.
            if (fileStream == null) {
                Log.i(QtTAG, "addApkToInstallSession failed");
                throw new IOException("addApkToInstallSession");
            }
            else {
                // available() is only an estimate of readable bytes, logged for diagnosis, not the
                // APK size.
                Log.i(QtTAG, "input.available: " + fileStream.available());
            }
            byte[] buffer = new byte[16384];
            int n;
            // read returns -1 at end of stream, and any other count, including 0, is written as
            // is.
            while ((n = fileStream.read(buffer)) >= 0) {
                sessionStream.write(buffer, 0, n);
            }
        } catch (Exception e) {
            Log.w(QtTAG, "addApkToInstallSession failed2 " + e.toString());
            // Java's precise rethrow lets this catch-all rethrow compile under a throws clause
            // that names only IOException.
            throw e;
        }
    }

    // Called to open standard Android Gallery activity and handle open dialog
    public static void JIntentActionGallery(String tempFilePath, boolean imageOnly) {

        SpeedyCraftActivity.strTempFilePath = tempFilePath;

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

            // Set type of documents to show in open dialog
            if (imageOnly) {
                intent.setType("image/*");
            } else {
                intent.setType("*/*");
            }
            // Start activity, this will open Android open dialog (10464113 is the request code for the gallery)
            SpeedyCraftActivity.getQtActivityInstance().startActivityForResult(intent, 10464113);
        } catch (Exception e) {
            Log.w(QtTAG, "JIntentActionGallery, ERROR! Exception:");
            e.printStackTrace();
        }
    }

    // Handles collecting devices information
    public static String JCollectStats() {
        Log.i(QtTAG, "JCollectStats start");

        final Context context = SpeedyCraftActivity.getQtActivityInstance().getApplicationContext();

        String androidId = "";
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Log.i(QtTAG, "Unable to fetch android_id");
        }

        String deviceId = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
        } catch (Exception e) {
            Log.i(QtTAG, "Unable to fetch device_id");
        }

        // 1000 is only an initial capacity; the builder grows if the text is longer.
        StringBuilder sb = new StringBuilder(1000);
        sb.append("BOARD=").append(android.os.Build.BOARD);
        sb.append('|').append("BRAND=").append(android.os.Build.BRAND);
        sb.append('|').append("CPU_ABI=").append(android.os.Build.CPU_ABI);
        sb.append('|').append("DEVICE=").append(android.os.Build.DEVICE);
        sb.append('|').append("DISPLAY=").append(android.os.Build.DISPLAY);
        sb.append('|').append("FINGERPRINT=").append(android.os.Build.FINGERPRINT);
        sb.append('|').append("HOST=").append(android.os.Build.HOST);
        sb.append('|').append("ID=").append(android.os.Build.ID);
        sb.append('|').append("MANUFACTURER=").append(android.os.Build.MANUFACTURER);
        sb.append('|').append("MODEL=").append(android.os.Build.MODEL);
        sb.append('|').append("PRODUCT=").append(android.os.Build.PRODUCT);
        sb.append('|').append("TAGS=").append(android.os.Build.TAGS);
        sb.append('|').append("TIME=").append(android.os.Build.TIME);
        sb.append('|').append("TYPE=").append(android.os.Build.TYPE);
        sb.append('|').append("USER=").append(android.os.Build.USER);
        sb.append('|').append("VERSION.CODENAME=").append(android.os.Build.VERSION.CODENAME);
        sb.append('|').append("VERSION.INCREMENTAL=").append(android.os.Build.VERSION.INCREMENTAL);
        sb.append('|').append("VERSION.RELEASE=").append(android.os.Build.VERSION.RELEASE);
        sb.append('|').append("VERSION.SDK_INT=").append(android.os.Build.VERSION.SDK_INT);
        sb.append('|').append("IMEI=").append(deviceId);
        sb.append('|').append("SERIAL=").append(android.os.Build.SERIAL);
        sb.append('|').append("ANDROID_ID=").append(androidId);

        String stats = sb.toString();

        Log.i(QtTAG, "JCollectStats: " + stats);

        return stats;
    }

    /**
     * Sends the launcher's INSTALL_SHORTCUT broadcast with an intent that reopens
     * SpeedyCraftActivity. The "duplicate" extra set to false asks the launcher not to add a
     * second copy. Whether a shortcut appears depends on the launcher handling this broadcast, and
     * errors are only logged.
     */
    public static void JAddHomeScreenShortcut()
    {
        Log.i(QtTAG, "JAddHomeScreenShortcut");
        try {
            final Context context = SpeedyCraftActivity.getQtActivityInstance().getApplicationContext();
            final ApplicationInfo appInfo = context.getApplicationInfo();
            String appName = "SpeedyCraft Mobile";
            Intent shortcutIntent = new Intent(context, SpeedyCraftActivity.class);
            // NEW_TASK is needed to start an activity from outside an activity. CLEAR_TOP removes
            // activities above an existing instance, so that instance is brought to the front.
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
            Parcelable icon = Intent.ShortcutIconResource.fromContext(context,
                    appInfo.icon);
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
            intent.putExtra("duplicate", false);
            intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            context.sendBroadcast(intent);
            Log.i(QtTAG, "JAddHomeScreenShortcut done");

        } catch (Exception e) {
            Log.i(QtTAG, "JAddHomeScreenShortcut error: " + e);
        }
    }

    /**
     * Delegates to the activity, which owns the wake lock, and JWakeLockRelease is its
     * counterpart.
     */
    public static void JWakeLockAquire() {
        Log.i(QtTAG, "JWakeLockAquire");
        SpeedyCraftActivity.getQtActivityInstance().alrinoWakeLockAquire();
    }

    public static void JWakeLockRelease() {
        Log.i(QtTAG, "JWakeLockRelease");
        SpeedyCraftActivity.getQtActivityInstance().alrinoWakeLockRelease();
    }

    /**
     * Builds a name from the current time to the second, for example "IMG_20240101_120000.jpg", in
     * the app's external pictures directory. createNewFile returns false without error when that
     * file exists, so two calls within one second reuse the same file. The absolute path is stored
     * in strImagePath for the activity's later result handling.
     */
    private static File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "IMG_" + timeStamp + ".jpg";
        File storageDir = SpeedyCraftActivity.getQtActivityInstance().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        String imageFilePath = storageDir + "/" + imageFileName;
        File image = new File(imageFilePath);
        try {
            image.createNewFile();
            imageFilePath = image.getAbsolutePath();
        } catch (IOException ex) {
            Log.i(QtTAG, "createImageFile, IOException when creating new file, exception: " + ex.toString() );
            throw ex;
        }

        SpeedyCraftActivity.getQtActivityInstance().strImagePath = imageFilePath;
        Log.i(QtTAG, "createImageFile, imageFilePath: " + imageFilePath);
        return image;
    }

    // Native methods that are implemented by C++
    static public native void imageCaptureDone(String imagePath);
    /**
     * These declarations must keep their static form and single String parameter to match the JNI
     * functions the C++ side registers.
     */
    static public native void filesSelected(String filesList);
}
