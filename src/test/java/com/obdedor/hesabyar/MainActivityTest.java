/*
 * Robolectric tests that drive MainActivity through its method channels as the Dart side would, by
 * sending calls through the engine's MessengerHandle, then checking the replies, the activities
 * started and the receivers registered. The @Before method runs before each test and builds a
 * fresh activity, so channel handlers, messenger and shadow application start clean every time.
 * Replies are read from the ChannelResult that send returns, and calls made toward Dart are read
 * from the messenger's toDart list. Install tests cover the session path, its fallback to the
 * system installer screen and the replies on failure; send tests cover the text path, the file
 * path and the case with no matching activity.
 */
package com.obdedor.hesabyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import unnamed.ChannelCall;
import unnamed.ChannelResult;
import unnamed.MessengerHandle;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * These names must match the ones MainActivity registers; with a misspelt name, send finds no
     * handler and returns an unreplied result, not a notImplemented one.
     */
    private static final String INSTALLER = "hesabyar/installer";
    private static final String WHATSAPP = "hesabyar/whatsapp";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MessengerHandle dart;
    private ShadowApplication app;

    @Before
    public void start() {
        // FileProvider keeps its folders in a static cache, while each test has a data folder of its own.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // setup runs the lifecycle through create, start and resume, so onCreate has built the
        // engine and configureEngine has registered the channels before any test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Sending through this messenger plays the Dart side; it is the same object the channels
        // registered their handlers on.
        dart = activity.engine.dartExecutor.messenger;
        app = shadowOf((Application) RuntimeEnvironment.getApplication());
    }

    /**
     * The arguments are taken as key, value, key, value; an odd count throws
     * ArrayIndexOutOfBoundsException. With no pairs, an empty map is still sent, so any argument
     * read from it is null.
     */
    private ChannelResult call(String channel, String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return dart.send(channel, method, arguments);
    }

    /**
     * True only when this activity's installResultReceiver is registered with a filter that has
     * the INSTALL_RESULT action; any other receiver or filter does not count.
     */
    private boolean receiverRegistered() {
        for (ShadowApplication.Wrapper wrapper : app.getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver == activity.installResultReceiver
                    && wrapper.intentFilter.hasAction("com.obdedor.hesabyar.INSTALL_RESULT")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes 20000 bytes so the file exists and is not empty; the tests never inspect the
     * contents. try-with-resources closes the stream before the activity reads the file.
     */
    private File file(File dir, String name) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[20000]);
        }
        return file;
    }

    @Test
    public void startRegistersReceiverAndThreeChannels() {
        assertTrue(receiverRegistered());
        // A reply that is not notImplemented shows a handler for canInstall sits on the installer
        // channel.
        assertFalse(call(INSTALLER, "canInstall").notImplemented);
        // notImplemented means a handler is registered and rejects the method; with no handler,
        // the result would be left unreplied and this check would fail.
        assertTrue(call("hesabyar/network", "anything").notImplemented);
        // With nothing installed, the reply is an empty list, which shows the third channel's
        // handler is in place.
        assertEquals(Collections.emptyList(), call(WHATSAPP, "installed").value);
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        // Unknown method names on the installer and whatsapp channels get notImplemented from
        // their own handlers.
        assertTrue(call(INSTALLER, "uninstall").notImplemented);
        assertTrue(call(WHATSAPP, "call").notImplemented);
    }

    @Test
    public void openSettingsStartsUnknownSourcesScreen() {
        ChannelResult result = call(INSTALLER, "openSettings");
        // replied with a null value means success(null) was called, unlike a call that got no
        // reply at all.
        assertTrue(result.replied);
        assertNull(result.value);
        Intent started = app.getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", started.getAction());
        // The package Uri makes the settings screen open for this app rather than as a general
        // list.
        assertEquals(Uri.parse("package:com.obdedor.hesabyar"), started.getData());
    }

    @Test
    public void canInstallRepliesPackageManagerAnswer() {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(true, call(INSTALLER, "canInstall").value);
    }

    @Test
    public void installCommitsSessionAndReportsResult() throws Exception {
        File apk = file(activity.getCacheDir(), "update.apk");
        // true only means the install started; the outcome arrives later through the result
        // broadcast.
        assertEquals(true, call(INSTALLER, "install", "path", apk.getPath()).value);

        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        // get(0) relies on install having created exactly one session; marking it failed makes its
        // commit report a failure.
        shadowOf(installer).setSessionFails(installer.getAllSessions().get(0).getSessionId());
        // Idling the main looper delivers the result broadcast to ActivityReceiver, which passes
        // any status other than pending-user-action on to Dart.
        shadowOf(Looper.getMainLooper()).idle();

        ChannelCall report = dart.toDart.get(0);
        assertEquals("installResult", report.method);
        // STATUS_FAILURE is also what ActivityReceiver reads when the broadcast carries no status
        // extra.
        assertEquals(PackageInstaller.STATUS_FAILURE, report.argument("status"));
    }

    @Test
    public void installFallsBackToSystemInstallerScreen() {
        // A folder exists but cannot be streamed, so the session path throws.
        File notAFile = new File(activity.getFilesDir(), "update");
        // A directory cannot be opened as a file stream, yet the FileProvider can still map its
        // path to a content Uri.
        notAFile.mkdirs();
        assertEquals(true, call(INSTALLER, "install", "path", notAFile.getPath()).value);
        Intent started = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/vnd.android.package-archive", started.getType());
        // The files/update path shows the fallback Uri was built from the FileProvider's
        // files-folder entry.
        assertEquals("content://com.obdedor.hesabyar.share/files/update", started.getData().toString());
    }

    @Test
    public void installRepliesFalseWithoutAnInstallableFile() {
        // Both a missing path argument and a path to nothing on disk reply false.
        assertEquals(false, call(INSTALLER, "install").value);
        assertEquals(false, call(INSTALLER, "install", "path", "/no/such.apk").value);
        // Outside the FileProvider's folders the fallback fails too.
        File outside = new File(activity.getDataDir(), "update");
        outside.mkdirs();
        assertEquals(false, call(INSTALLER, "install", "path", outside.getPath()).value);
        // None of the three failed installs starts an activity.
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void pendingUserActionStartsConfirmation() {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Sending the broadcast directly imitates the installer's callback without a real session;
        // the confirmation intent rides in EXTRA_INTENT.
        activity.sendBroadcast(new Intent("com.obdedor.hesabyar.INSTALL_RESULT")
                .setPackage(activity.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        // Broadcasts are delivered on the main looper, so it must be idled before the started
        // activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = app.getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        // ActivityReceiver starts the confirmation from a receiver, so it adds NEW_TASK; the test
        // checks that flag survived.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // A pending status starts the confirmation screen instead of reaching Dart.
        assertTrue(dart.toDart.isEmpty());
    }

    @Test
    public void destroyUnregistersReceiver() {
        // The lifecycle is walked in order through destroy; by then the receiver must be gone.
        controller.pause().stop().destroy();
        assertFalse(receiverRegistered());
    }

    @Test
    public void installedRepliesBrandsPresent() {
        PackageInfo business = new PackageInfo();
        business.packageName = "com.whatsapp.w4b";
        // Only the business package is installed, so the reply lists just "business".
        shadowOf(activity.getPackageManager()).installPackage(business);
        assertEquals(Arrays.asList("business"), call(WHATSAPP, "installed").value);
    }

    @Test
    public void sendsTextToPhone() {
        ChannelResult result = call(WHATSAPP, "send", "app", "x", "phone", "98912", "text", "hi");
        assertEquals(true, result.value);
        Intent sent = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("text/plain", sent.getType());
        assertEquals("hi", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("98912@s.whatsapp.net", sent.getStringExtra("jid"));
    }

    @Test
    public void sendsFileThroughFileProvider() throws Exception {
        File pdf = file(activity.getCacheDir(), "bill.pdf");
        // For bill.pdf in the cache folder, the intent is expected to carry application/pdf and a
        // cache/ content Uri from the share provider.
        assertEquals(true, call(WHATSAPP, "send", "app", "business", "file", pdf.getPath()).value);
        Intent sent = app.getNextStartedActivity();
        assertEquals("com.whatsapp.w4b", sent.getPackage());
        assertEquals("application/pdf", sent.getType());
        assertEquals(Uri.parse("content://com.obdedor.hesabyar.share/cache/bill.pdf"),
                sent.getParcelableExtra(Intent.EXTRA_STREAM));
        // The read grant lets the receiving app open the content Uri.
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void sendWithNoActivityRepliesFalse() {
        // With checkActivities(true), starting an activity that nothing resolves throws, so the
        // send must reply false rather than crash.
        app.checkActivities(true);
        assertEquals(false, call(WHATSAPP, "send", "text", "hi").value);
    }
}
