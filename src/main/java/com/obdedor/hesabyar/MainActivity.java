/*
 * Bridges the Flutter UI to Android for three jobs: installing an APK update, checking whether
 * installs are allowed, and sharing text or files through WhatsApp. configureEngine runs first: it
 * registers plugins when needed, registers the install-result broadcast receiver and creates the
 * three method channels on one shared messenger. Calls from Dart then reach the static handlers,
 * which always reply through the given ChannelResult. onDestroy undoes the receiver registration,
 * so the receiver lives exactly as long as this activity.
 */
package com.obdedor.hesabyar;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.ActivityReceiver;
import unnamed.ChannelCall;
import unnamed.ChannelCallHandler;
import unnamed.ChannelHandle;
import unnamed.ChannelResult;
import unnamed.Closeables;
import unnamed.CollectionUtils;
import unnamed.ContextHelper;
import unnamed.EmbeddedFlutterFragment;
import unnamed.EngineHandle;
import unnamed.FlutterHostActivity;
import unnamed.KeyValuePair;
import unnamed.MapFactory;
import unnamed.MessengerHandle;
import unnamed.PluginRegistrant;
import unnamed.StreamCopier;

public final class MainActivity extends FlutterHostActivity {

    public static final int DEFAULT_CODE = 0;

    // Brand key -> WhatsApp package name
    public final Map<String, String> appPackages = MapFactory.fromPairs(
            new KeyValuePair("whatsapp", "com.whatsapp"),
            new KeyValuePair("business", "com.whatsapp.w4b"));

    /**
     * Action of the broadcast that a committed install session reports back with; install builds
     * its PendingIntent with it and configureEngine filters on it, so both always use this same
     * field.
     */
    public final String installResultAction = "com.obdedor.hesabyar.INSTALL_RESULT";

    /**
     * Only the installer channel is kept in a field; it stays null until configureEngine has run.
     */
    public ChannelHandle installerChannel;

    /**
     * Registered in configureEngine and unregistered in onDestroy.
     */
    public final ActivityReceiver installResultReceiver = new ActivityReceiver(3, this);

    @Override
    public final void configureEngine(EngineHandle flutterEngine) {
        EmbeddedFlutterFragment fragment = this.hostFragment;
        if (fragment == null) {
            fragment = (EmbeddedFlutterFragment) fragments().findByTag("flutter_fragment");
        }
        // Plugins are registered only when no hosting fragment exists or its delegate did not take
        // the engine from the host.
        if (fragment == null || !fragment.delegate.engineFromHost) {
            PluginRegistrant.registerAll(flutterEngine);
        }

        IntentFilter filter = new IntentFilter(this.installResultAction);
        // The receiver is registered before any channel exists, so a result broadcast from an
        // install started through the channel always has a listener.
        ContextHelper.registerReceiverCompat(this, this.installResultReceiver, filter, null, ContextCompat.RECEIVER_NOT_EXPORTED);

        // The Dart executor supplies the binary messenger that all three channels below share.
        MessengerHandle messenger = flutterEngine.dartExecutor.messenger;
        // Channel names must match the ones the Dart side opens, or its calls never arrive here.
        ChannelHandle installer = new ChannelHandle(messenger, "hesabyar/installer");
        installer.setCallHandler(new ChannelCallHandler(this, 0));
        this.installerChannel = installer;

        ChannelHandle network = new ChannelHandle(messenger, "hesabyar/network");
        network.setCallHandler(new ChannelCallHandler(this, 1));

        ChannelHandle whatsapp = new ChannelHandle(messenger, "hesabyar/whatsapp");
        whatsapp.setCallHandler(new ChannelCallHandler(this, 2));
    }

    /**
     * Dispatches on the call's method name: openSettings, canInstall and install each reply and
     * return, and any other name falls out of the switch to notImplemented.
     */
    public static final void handleInstallerCall(MainActivity activity, ChannelCall call, ChannelResult result) {
        String method = call.method;
        switch (method) {
            case "openSettings":
                try {
                    activity.startActivity(
                            new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                                    Uri.parse("package:" + activity.getPackageName()))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException e) {
                    // No settings screen to open; report completion anyway
                }
                // Replies null even when no settings screen could be opened, so Dart cannot
                // tell whether the screen appeared.
                result.success(null);
                return;
            case "canInstall":
                // Below API 26 there is no per-app install permission to check, so the reply
                // is true; from API 26 on the package manager decides.
                boolean ok = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                        || activity.getPackageManager().canRequestPackageInstalls();
                result.success(ok);
                return;
            case "install":
                // A missing path argument or a file that does not exist skips both install
                // paths and replies false.
                String path = (String) call.argument("path");
                boolean installed = false;
                if (path != null) {
                    File apk = new File(path);
                    if (apk.exists()) {
                        try {
                            PackageInstaller installer = activity.getPackageManager()
                                    .getPackageInstaller();
                            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                            // The session is told the exact APK size, which matches the length
                            // passed to openWrite below.
                            params.setSize(apk.length());
                            int sessionId = installer.createSession(params);
                            PackageInstaller.Session session = installer.openSession(sessionId);
                            try {
                                FileInputStream in = new FileInputStream(apk);
                                try {
                                    // The whole file is streamed into the session at offset 0
                                    // in 8192-byte chunks.
                                    OutputStream out = session.openWrite("update.apk", 0L, apk.length());
                                    try {
                                        StreamCopier.copy(in, out, 8192);
                                        // fsync runs before the stream closes so the written
                                        // bytes are persisted before commit.
                                        session.fsync(out);
                                    } catch (Throwable th) {
                                        // closeFinally closes the stream while keeping the
                                        // original throwable, which is then rethrown to the
                                        // outer catch.
                                        Closeables.closeFinally(out, th);
                                        throw th;
                                    }
                                    out.close();
                                } catch (Throwable th2) {
                                    Closeables.closeFinally(in, th2);
                                    throw th2;
                                }
                                in.close();
                                // The result intent is limited to this app's package, and
                                // sessionId as the request code keeps PendingIntents of
                                // different sessions apart.
                                Intent resultIntent = new Intent(activity.installResultAction)
                                        .setPackage(activity.getPackageName());
                                // FLAG_UPDATE_CURRENT, plus FLAG_MUTABLE on Android 12+
                                session.commit(
                                        PendingIntent.getBroadcast(activity, sessionId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)).getIntentSender());
                            } catch (Throwable th3) {
                                Closeables.closeFinally(session, th3);
                                throw th3;
                            }
                            session.close();
                        } catch (Exception e) {
                            // Fall back to the system installer screen
                            try {
                                // Fallback when any step of the session path throws: the APK
                                // is opened in the system installer through a FileProvider URI
                                // whose authority is the package name plus ".share".
                                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".share", apk);
                                activity.startActivity(new Intent("android.intent.action.VIEW")
                                        .setDataAndType(uri, "application/vnd.android.package-archive")
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
                            } catch (Exception e2) {
                                // Only when both the session path and the fallback fail does
                                // Dart get false.
                                result.success(false);
                                return;
                            }
                        }
                        // True means the session was committed or the installer screen was
                        // started, not that installation finished; the outcome arrives later
                        // as the result broadcast.
                        installed = true;
                    }
                }
                result.success(installed);
                return;
        }
        result.notImplemented();
    }

    /**
     * Handles two methods, installed and send; any other name gets notImplemented.
     */
    public static final void handleWhatsAppCall(MainActivity activity, ChannelCall call, ChannelResult result) {
        String method = call.method;
        if (method.equals("installed")) {
            LinkedHashMap<String, String> availableBrands = new LinkedHashMap<>();
            // Each package in appPackages is probed with getPackageInfo; NameNotFoundException
            // means it is not installed and the brand is skipped.
            for (Map.Entry<String, String> entry : activity.appPackages.entrySet()) {
                String candidate = entry.getValue();
                try {
                    // API 33 and later use the PackageInfoFlags overload; older versions use the
                    // int-flags one.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        activity.getPackageManager().getPackageInfo(candidate, PackageManager.PackageInfoFlags.of(0L));
                    } else {
                        activity.getPackageManager().getPackageInfo(candidate, 0);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    continue;
                }
                availableBrands.put(entry.getKey(), entry.getValue());
            }
            // Replies with the brand keys only, e.g. ["business"] when only com.whatsapp.w4b is
            // present.
            result.success(CollectionUtils.toList(availableBrands.keySet()));
            return;
        }
        if (!method.equals("send")) {
            result.notImplemented();
            return;
        }
        String brand = (String) call.argument("app");
        // A null or unknown brand falls back to the consumer app, e.g. app "x" sends through
        // com.whatsapp.
        String packageName = brand != null ? activity.appPackages.get(brand) : null;
        if (packageName == null) {
            packageName = "com.whatsapp";
        }
        String phoneNumber = (String) call.argument("phone");
        String text = (String) call.argument("text");
        String filePath = (String) call.argument("file");
        String mimeType = (String) call.argument("mime");
        // The default MIME type only matters when a file is attached.
        if (mimeType == null) {
            mimeType = "application/pdf";
        }
        Intent intent = new Intent("android.intent.action.SEND").setPackage(packageName);
        // With a file, the intent carries its FileProvider URI as the stream extra and uses the
        // MIME type; without one, it is a plain-text share.
        if (filePath != null) {
            File file = new File(filePath);
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".share", file);
            intent.putExtra("android.intent.extra.STREAM", uri);
            intent.setType(mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setType("text/plain");
        }
        if (text != null && text.length() != 0) {
            intent.putExtra("android.intent.extra.TEXT", text);
        }
        if (phoneNumber != null && phoneNumber.length() != 0) {
            intent.putExtra("jid", phoneNumber + "@s.whatsapp.net");
        }
        boolean success = false;
        // success reflects only that the activity started, not that a message was sent.
        try {
            activity.startActivity(intent);
            success = true;
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            // WhatsApp missing or the intent was rejected; report failure
        }
        result.success(success);
    }

    @Override
    public final void onDestroy() {
        try {
            // Throws IllegalArgumentException when the receiver was never registered, e.g. if
            // configureEngine did not run.
            unregisterReceiver(this.installResultReceiver);
        } catch (IllegalArgumentException e) {
            // Receiver was not registered
        }
        super.onDestroy();
    }
}
