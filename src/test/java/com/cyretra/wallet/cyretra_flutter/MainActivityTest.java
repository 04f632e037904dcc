/*
 * Robolectric tests that play the Dart side against MainActivity: each sends a MethodCall over the
 * stub messenger on one of three channels and checks what comes back in a Reply. @Before builds a
 * fresh activity and engine per test, so the lock epoch or a pending import never carries over.
 * Cases cover update APK checks, the lock state and epoch, and the backup document picker.
 */
package com.cyretra.wallet.cyretra_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * These must match the names MainActivity registers; the stub messenger answers notImplemented
     * on any other name.
     */
    private static final String UPDATES = "io.promx.wallet/updates";
    private static final String LOCK = "io.promx.wallet/device_lock";
    private static final String COMPOSE = "io.promx.wallet/gift_compose";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BinaryMessenger dart;

    /** The Dart side's view of one call's answer. */
    private static final class Reply implements MethodChannel.Result {
        /**
         * Every callback sets done, which is all await polls; the fields of callbacks that never
         * fired keep their defaults.
         */
        Object value;
        String error;
        String message;
        boolean notImplemented;
        boolean done;

        @Override public void success(Object result) { value = result; done = true; }
        @Override public void error(String code, String text, Object details) { error = code; message = text; done = true; }
        @Override public void notImplemented() { notImplemented = true; done = true; }
    }

    @Before
    public void start() {
        // The README's start command: Android's launch of the app, played by Robolectric.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // This is the messenger the engine handed to configureFlutterEngine in onCreate, so
        // handlers set there answer send.
        dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    private Reply call(String channel, String method, Object arguments) throws InterruptedException {
        Reply reply = new Reply();
        dart.send(channel, new MethodCall(method, arguments), reply);
        return await(reply);
    }

    /** Replies from the reader thread come back through the main looper. */
    private Reply await(Reply reply) throws InterruptedException {
        // At most 500 rounds of about 10 ms, near five seconds; with no answer the Reply returns
        // with done false, so the test fails on its assertions instead of hanging.
        for (int i = 0; i < 500 && !reply.done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!reply.done) Thread.sleep(10);
        }
        return reply;
    }

    @Test
    public void startRegistersTheChannels() throws Exception {
        assertEquals("io.promx.wallet", activity.getPackageName());
        assertTrue(call(LOCK, "state", null).value instanceof Map);
        // The refusal's error code, not notImplemented, shows the updates channel has a handler;
        // an empty map carries no path.
        assertEquals("incompatible_update", call(UPDATES, "verifyApk", Map.of()).error);
        assertEquals("document_kind", call(COMPOSE, "importTextDocument", Map.of("kind", "photo")).error);
    }

    // ---- updates ----

    private static SigningInfo signedBy(String hex) {
        // Signature parses the string as hex digits; Robolectric's shadow supplies the signatures
        // this SigningInfo reports.
        SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signing).setSignatures(new Signature[] {new Signature(hex)});
        return signing;
    }

    /**
     * Each call first resets the installed package to signer 0a0b and version 5; with a null
     * packageName no archive info is registered, so the file cannot be read as a package.
     */
    private Reply verify(File apk, String packageName, String signer, long versionCode) throws Exception {
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        PackageInfo installed = packages.getInternalMutablePackageInfo(activity.getPackageName());
        installed.signingInfo = signedBy("0a0b");
        installed.setLongVersionCode(5);
        // One byte is enough for the file to exist; what it holds as a package comes from
        // setPackageArchiveInfo.
        Files.write(apk.toPath(), new byte[] {1});
        if (packageName != null) {
            PackageInfo incoming = new PackageInfo();
            incoming.packageName = packageName;
            incoming.versionName = "1.6";
            incoming.setLongVersionCode(versionCode);
            incoming.signingInfo = signedBy(signer);
            packages.setPackageArchiveInfo(apk.getPath(), incoming);
        }
        return call(UPDATES, "verifyApk", Map.of("path", apk.getPath()));
    }

    @Test
    public void verifyApkAcceptsANewerUpdateFromTheSameSigner() throws Exception {
        Reply reply = verify(new File(activity.getCacheDir(), "update.apk"), "io.promx.wallet", "0a0b", 6);
        Map<?, ?> details = (Map<?, ?>) reply.value;
        assertEquals("io.promx.wallet", details.get("package"));
        assertEquals("1.6", details.get("version"));
        assertEquals(6L, details.get("versionCode"));
        List<?> certificates = (List<?>) details.get("certificateSha256");
        assertEquals(1, certificates.size());
        // 64 lowercase hex characters is a SHA-256 digest of 32 bytes.
        assertTrue(((String) certificates.get(0)).matches("[0-9a-f]{64}"));
    }

    @Test
    public void verifyApkRefusesIncompatibleUpdates() throws Exception {
        File cache = activity.getCacheDir();
        List<Reply> refused = new ArrayList<>();
        // Each case differs from the accepted one: a file outside the cache directory, another
        // signer, the same version 5, another package, and no archive info.
        refused.add(verify(new File(activity.getFilesDir(), "update.apk"), "io.promx.wallet", "0a0b", 6));
        refused.add(verify(new File(cache, "signer.apk"), "io.promx.wallet", "0c0d", 6));
        refused.add(verify(new File(cache, "same.apk"), "io.promx.wallet", "0a0b", 5));
        refused.add(verify(new File(cache, "other.apk"), "com.example.other", "0a0b", 6));
        refused.add(verify(new File(cache, "unreadable.apk"), null, null, 0));
        // reply.message is the assertion message, so a failure shows the activity's reason.
        for (Reply reply : refused) assertEquals(reply.message, "incompatible_update", reply.error);
        assertTrue(call(UPDATES, "install", null).notImplemented);
    }

    // ---- device lock ----

    @Test
    public void stateIsSafeOnlyWhileOnAndUnlocked() throws Exception {
        // The state map must hold exactly these two keys; Robolectric starts with the keyguard
        // unlocked and the screen interactive.
        assertEquals(Map.of("epoch", 0, "safe", true), call(LOCK, "state", null).value);
        KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setKeyguardLocked(true);
        assertEquals(false, ((Map<?, ?>) call(LOCK, "state", null).value).get("safe"));
        // Unlock again so that only the screen being off makes this state unsafe.
        shadowOf(keyguard).setKeyguardLocked(false);
        shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        assertEquals(false, ((Map<?, ?>) call(LOCK, "state", null).value).get("safe"));
    }

    @Test
    public void screenOffRaisesTheEpochAndTellsDart() throws Exception {
        List<String> heard = new ArrayList<>();
        // Records the method names the activity invokes towards Dart on LOCK.
        dart.setDartHandler(LOCK, (call, result) -> heard.add(call.method));
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("screenLocked"), heard);
        // One screen-off moved the epoch from 0 to 1.
        assertEquals(1, ((Map<?, ?>) call(LOCK, "state", null).value).get("epoch"));
    }

    // ---- backup import ----

    private Reply pick(Object arguments) {
        Reply reply = new Reply();
        dart.send(COMPOSE, new MethodCall("importTextDocument", arguments), reply);
        return reply;
    }

    /** Opens the picker and answers it with a content document holding these bytes. */
    private Reply importBytes(byte[] bytes) throws InterruptedException {
        Reply reply = pick(Map.of("kind", "backup"));
        Uri uri = Uri.parse("content://documents/backup.txt");
        // The resolver's shadow serves these bytes when the activity opens this uri.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        ShadowActivity shadow = shadowOf(activity);
        // getNext removes the picker intent from the queue, so a later import finds only its own.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        return await(reply);
    }

    @Test
    public void importReadsThePickedBackup() throws Exception {
        Reply reply = pick(Map.of("kind", "backup"));
        // peek leaves the intent queued; the same intent is answered below.
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", picker.getType());
        // A second pick while the first is still pending fails at once.
        assertEquals("document_busy", pick(Map.of("kind", "backup")).error);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(Map.of("status", "cancelled"), reply.value);

        // ü and ✓ take two and three bytes in UTF-8, so only UTF-8 decoding compares equal.
        byte[] text = "zürich ✓".getBytes(StandardCharsets.UTF_8);
        assertEquals(Map.of("status", "selected", "text", "zürich ✓"), importBytes(text).value);
    }

    @Test
    public void importRefusesWhatItCannotRead() throws Exception {
        assertEquals("document_kind", pick("backup").error);
        // 2 MiB, 2,097,152 bytes, is accepted and one byte more is refused, so the limit is
        // inclusive; zero bytes decode as valid UTF-8.
        byte[] limit = new byte[2 * 1024 * 1024];
        assertEquals("selected", ((Map<?, ?>) importBytes(limit).value).get("status"));
        assertEquals("document_too_large", importBytes(new byte[limit.length + 1]).error);
        // 0xff never occurs in UTF-8.
        assertEquals("document_invalid_utf8", importBytes(new byte[] {'a', (byte) 0xff}).error);

        Reply reply = pick(Map.of("kind", "backup"));
        ShadowActivity shadow = shadowOf(activity);
        // No file was written at this file uri, so it cannot be opened.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(activity.getCacheDir(), "backup.txt"))));
        assertEquals("document_unavailable", reply.error);
    }

    @Test
    public void destroyFailsThePendingImport() throws Exception {
        Reply reply = pick(Map.of("kind", "backup"));
        // Teardown fails the pending import; notImplemented on LOCK afterwards shows its handler
        // was removed.
        controller.pause().stop().destroy();
        assertEquals("document_unavailable", reply.error);
        assertTrue(call(LOCK, "state", null).notImplemented);
    }
}
