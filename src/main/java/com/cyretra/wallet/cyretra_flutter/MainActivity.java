/*
 * Hosts the Flutter UI and answers three method channels. One checks that a downloaded APK is a
 * newer build of this app signed with the same certificates. One reports whether the device is
 * awake and unlocked, along with a count of screen-off events. One lets Dart pick a document and
 * receive its contents as UTF-8 text. APK checks and document reads run on one background thread,
 * and each reply is posted back to the main thread, while a pending import is held in one field
 * from picker launch until delivery, cancellation or onDestroy.
 */
package com.cyretra.wallet.cyretra_flutter;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends FlutterFragmentActivity {
    private MethodChannel deviceLockChannel;
    private boolean lockReceiverRegistered;
    /**
     * Incremented once per screen-off broadcast; comparing the epoch from two state calls shows
     * the screen went off in between, even if it is on and unlocked again by the second call.
     */
    private int lockEpoch;
    private final BroadcastReceiver lockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent == null ? null : intent.getAction())) {
                lockEpoch += 1;
                // Read into a local because onDestroy clears the field; after that the epoch still
                // counts but no event is pushed to Dart.
                MethodChannel channel = deviceLockChannel;
                if (channel != null) channel.invokeMethod("screenLocked", null);
            }
        }
    };

    /**
     * One worker thread, so APK verifications and document reads queue in order instead of
     * blocking the main thread or running at once.
     */
    private final ExecutorService documentReader = Executors.newSingleThreadExecutor();
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult to pick out
     * the picker's reply.
     */
    private final int documentRequest = 4817;
    /**
     * 2 MiB, that is 2,097,152 bytes; a document of exactly this size is accepted, one byte more
     * is not.
     */
    private final int documentLimit = 2 * 1024 * 1024;
    /**
     * Reply for the one import in progress, or null when none is pending; it is both the busy flag
     * and the token tying a finished read to its request.
     */
    private MethodChannel.Result documentResult;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "io.promx.wallet/updates")
                .setMethodCallHandler((call, result) -> {
                    if (!"verifyApk".equals(call.method)) {
                        result.notImplemented();
                        return;
                    }
                    String path = call.argument("path");
                    // Parsing the archive and hashing certificates happen on the worker, but
                    // Result must be answered on the main thread, hence runOnUiThread for both
                    // outcomes.
                    documentReader.execute(() -> {
                        try {
                            Map<String, Object> verified = verifyUpdateApk(path);
                            runOnUiThread(() -> result.success(verified));
                        } catch (Exception error) {
                            runOnUiThread(() ->
                                result.error("incompatible_update", error.getMessage(), null)
                            );
                        }
                    });
                });
        deviceLockChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "io.promx.wallet/device_lock");
        deviceLockChannel.setMethodCallHandler((call, result) -> {
            if (!"state".equals(call.method)) {
                result.notImplemented();
                return;
            }
            try {
                result.success(deviceLockState());
            } catch (Exception error) {
                result.error("device_lock", "Device lock state unavailable", null);
            }
        });
        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            // From Android 13 the receiver is registered with RECEIVER_NOT_EXPORTED, so other apps
            // cannot deliver to it; older releases use the two-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(lockReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(lockReceiver, filter);
            lockReceiverRegistered = true;
        } catch (Exception error) {
            // With no receiver, deviceLockState reports safe as false for the rest of the
            // activity's life, since screen-off events cannot be counted.
            lockReceiverRegistered = false;
        }
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "io.promx.wallet/gift_compose")
                .setMethodCallHandler((call, result) -> {
                    if (!"importTextDocument".equals(call.method)) {
                        result.notImplemented();
                        return;
                    }
                    Object arguments = call.arguments;
                    // Arguments that are not a map, or a kind that is not a string, become null
                    // and are refused by pickDocument as unsupported.
                    Map<?, ?> options = arguments instanceof Map<?, ?> ? (Map<?, ?>) arguments : null;
                    Object kind = options == null ? null : options.get("kind");
                    pickDocument(kind instanceof String ? (String) kind : null, result);
                });
    }

    /**
     * Queries the system services on every call; nothing is cached, so two calls may differ.
     */
    private Map<String, Object> deviceLockState() {
        KeyguardManager keyguard = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Safe only while the screen is on and unlocked and screen-off events are being tracked.
        boolean safe = lockReceiverRegistered
                && power.isInteractive()
                && !keyguard.isDeviceLocked()
                && !keyguard.isKeyguardLocked();
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("epoch", lockEpoch);
        state.put("safe", safe);
        return state;
    }

    private void pickDocument(String kind, MethodChannel.Result result) {
        if (!"backup".equals(kind)) {
            result.error("document_kind", "Unsupported document type.", null);
            return;
        }
        // A second request while one is pending is refused rather than overwriting the stored
        // reply, which would leave the first caller unanswered.
        if (documentResult != null) {
            result.error("document_busy", "A document picker is already open.", null);
            return;
        }
        documentResult = result;
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Any MIME type is offered; content is checked afterwards by size and UTF-8 decoding.
            intent.setType("*/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, documentRequest);
        } catch (Exception error) {
            documentResult = null;
            result.error("document_unavailable", "Could not open the document picker.", null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes belong to Flutter or plugins and go to the superclass.
        if (requestCode != documentRequest) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        MethodChannel.Result result = documentResult;
        // No pending import, so a late or duplicate picker result is dropped.
        if (result == null) return;
        if (resultCode == RESULT_CANCELED) {
            documentResult = null;
            result.success(Collections.singletonMap("status", "cancelled"));
            return;
        }
        Uri uri = data == null ? null : data.getData();
        // Only a content URI from a successful pick is read; a file URI, a missing URI or a result
        // code other than OK or CANCELED becomes document_unavailable.
        if (resultCode != RESULT_OK || uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            documentResult = null;
            result.error("document_unavailable", "Choose a readable document.", null);
            return;
        }
        // documentResult stays set during the read, so further picks get document_busy until
        // delivery.
        documentReader.execute(() -> readDocumentText(uri, result));
    }

    /**
     * Runs on the worker thread, reading 8 KiB chunks up to documentLimit and then decoding
     * strictly.
     */
    private void readDocumentText(Uri uri, MethodChannel.Result result) {
        String error = null;
        String text = null;
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            // A null stream is treated as an IO failure, so it maps to document_unavailable.
            if (input == null) throw new IOException();
            ByteArrayOutputStream output = new ByteArrayOutputStream(8192);
            byte[] chunk = new byte[8192];
            int size = 0;
            int read;
            while ((read = input.read(chunk)) >= 0) {
                // A zero-byte read is not end of stream, so the loop simply reads again.
                if (read == 0) continue;
                // Written as a subtraction so size + read cannot overflow. With 2,093,056 bytes
                // stored and 8,192 more read, only 4,096 remain, so the document is reported as
                // too large and never decoded.
                if (read > documentLimit - size) {
                    error = "document_too_large";
                    break;
                }
                output.write(chunk, 0, read);
                size += read;
            }
            if (error == null) {
                // REPORT makes invalid byte sequences throw instead of being replaced, so a
                // malformed file fails with document_invalid_utf8 rather than arriving altered.
                text = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(output.toByteArray()))
                        .toString();
            }
        } catch (CharacterCodingException invalidText) {
            error = "document_invalid_utf8";
        } catch (Exception ioFailure) {
            error = "document_unavailable";
        }
        String selectedError = error;
        String selectedText = text;
        runOnUiThread(() -> deliverDocumentResult(result, selectedError, selectedText));
    }

    private void deliverDocumentResult(MethodChannel.Result result, String error, String text) {
        // If onDestroy already answered this request, the stale read is dropped so no Result is
        // answered twice.
        if (documentResult != result) return;
        documentResult = null;
        if (error != null) {
            result.error(error, "The selected document could not be read.", null);
            return;
        }
        Map<String, Object> selected = new LinkedHashMap<>();
        selected.put("status", "selected");
        selected.put("text", text);
        result.success(selected);
    }

    /**
     * Each failed check throws, and its message is passed to Dart.
     */
    private Map<String, Object> verifyUpdateApk(String apkPath) throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        if (apkPath == null) throw new IllegalArgumentException("APK path missing");
        // Canonicalising resolves ".." segments and symbolic links before the prefix check, so a
        // path that only looks as if it is inside the cache cannot pass.
        File apk = new File(apkPath).getCanonicalFile();
        // Only files inside the app's own cache directory are accepted.
        String cacheRoot = getCacheDir().getCanonicalPath() + File.separator;
        // The trailing separator means a sibling directory such as cache2 does not match the
        // prefix of cache.
        if (!apk.getPath().startsWith(cacheRoot) || !apk.isFile()) {
            throw new IllegalArgumentException("Choose the downloaded APK in the app cache.");
        }
        // From Android 9 signers come from SigningInfo, earlier releases only offer the signatures
        // field, so signerHashes branches on the same SDK check.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo current = getPackageManager().getPackageInfo(getPackageName(), flags);
        PackageInfo incoming = getPackageManager().getPackageArchiveInfo(apk.getPath(), flags);
        if (incoming == null) throw new IllegalArgumentException("The downloaded APK cannot be read.");
        Set<String> currentSigners = signerHashes(current);
        Set<String> incomingSigners = signerHashes(incoming);
        if (!getPackageName().equals(incoming.packageName) || !getPackageName().equals("io.promx.wallet")) {
            throw new IllegalArgumentException("This APK is for a different application.");
        }
        // An empty installed set is rejected outright, since two empty sets would compare equal;
        // set equality ignores order.
        if (currentSigners.isEmpty() || !currentSigners.equals(incomingSigners)) {
            throw new IllegalArgumentException("The APK signing certificate differs from this installed wallet.");
        }
        // Strictly newer: an incoming version code of 42 against an installed 42 is rejected, as
        // is any downgrade.
        if (versionCodeOf(incoming) <= versionCodeOf(current)) {
            throw new IllegalArgumentException("The APK must be newer than this installed wallet.");
        }
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("package", incoming.packageName);
        details.put("version", incoming.versionName == null ? "" : incoming.versionName);
        details.put("versionCode", versionCodeOf(incoming));
        // Copied into a list because the standard channel codec encodes lists but not sets.
        details.put("certificateSha256", new ArrayList<>(incomingSigners));
        return details;
    }

    /**
     * Returns the lowercase hex SHA-256 of each signer certificate in platform order, duplicates
     * removed; a package without signing data yields an empty set.
     */
    private Set<String> signerHashes(PackageInfo info) throws IOException, NoSuchAlgorithmException {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SigningInfo signing = info.signingInfo;
            signatures = signing == null ? null : signing.getApkContentsSigners();
        } else {
            signatures = info.signatures;
        }
        if (signatures == null) return Collections.emptySet();
        Collection<String> hashes = new ArrayList<>(signatures.length);
        for (Signature signature : signatures) {
            // SHA-256 yields 32 bytes, so each hash is 64 hex characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte item : digest) {
                // %02x prints a byte as two hex digits, treating negatives as unsigned: byte -1
                // becomes "ff" and 10 becomes "0a".
                hex.append(String.format("%02x", item));
            }
            hashes.add(hex.toString());
        }
        return new LinkedHashSet<>(hashes);
    }

    private long versionCodeOf(PackageInfo info) {
        // From Android 9 the long version code also carries the major version in its high 32 bits;
        // older releases only have the int field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    @Override
    public void onDestroy() {
        // Answers a pending import so Dart does not wait forever; clearing the field also makes a
        // read still running drop its reply.
        if (documentResult != null) documentResult.error("document_unavailable", "Document import was interrupted.", null);
        documentResult = null;
        documentReader.shutdownNow();
        // unregisterReceiver throws for a receiver that was never registered, so the flag guards
        // the call.
        if (lockReceiverRegistered) unregisterReceiver(lockReceiver);
        lockReceiverRegistered = false;
        if (deviceLockChannel != null) deviceLockChannel.setMethodCallHandler(null);
        deviceLockChannel = null;
        super.onDestroy();
    }
}
