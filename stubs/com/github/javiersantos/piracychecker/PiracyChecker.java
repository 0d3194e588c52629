// Stand-in for com.github.javiersantos.piracychecker.PiracyChecker (not served by a registry).
// It runs the checks it is configured for, in order, and refuses at the first one that fails.
// A check it cannot verify counts as failed: with no signature to read (Robolectric) or no
// configured certificate matching, the signature check refuses.
package com.github.javiersantos.piracychecker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.util.Base64;

import com.github.javiersantos.piracychecker.callbacks.PiracyCheckerCallback;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;
import com.github.javiersantos.piracychecker.enums.PirateApp;

import java.io.File;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

public class PiracyChecker {
    /**
     * This stub lists only two tools with one package name each, while the library's own list
     * covers many more pirate apps and several package names per tool.
     */
    private static final List<PirateApp> PIRATE_APPS = Arrays.asList(
            new PirateApp("Lucky Patcher", "com.chelpus.lackypatch"),
            new PirateApp("Freedom", "cc.madkite.freedom"));

    private Context context;
    private PiracyCheckerCallback callback;
    private String[] signatures;
    private boolean unauthorizedAppsCheck, blockIfUninstalled, debugCheck, foldersCheck, apkCheck;
    private SharedPreferences preferences;
    private String preferenceKey;

    public PiracyChecker(Context context) {
        this.context = context;
    }

    public PiracyChecker enableSigningCertificates(String... signatures) {
        this.signatures = signatures;
        return this;
    }

    public PiracyChecker enableUnauthorizedAppsCheck() {
        unauthorizedAppsCheck = true;
        return this;
    }

    public PiracyChecker blockIfUnauthorizedAppUninstalled(SharedPreferences preferences, String key) {
        blockIfUninstalled = true;
        this.preferences = preferences;
        this.preferenceKey = key;
        return this;
    }

    public PiracyChecker enableDebugCheck() {
        debugCheck = true;
        return this;
    }

    public PiracyChecker enableFoldersCheck() {
        foldersCheck = true;
        return this;
    }

    public PiracyChecker enableAPKCheck() {
        apkCheck = true;
        return this;
    }

    public PiracyChecker callback(PiracyCheckerCallback callback) {
        this.callback = callback;
        return this;
    }

    public void start() {
        if (context == null || callback == null) return;
        PirateApp pirate = null;
        PiracyCheckerError error = null;
        // Only signature, blocked-flag, pirate-app, debug and file checks run in this stub, while
        // the library also offers Google Play licensing, installer and emulator checks as further
        // options.
        if (signatures != null && !signatureValid()) {
            error = PiracyCheckerError.SIGNATURE_NOT_VALID;
        } else if (blockIfUninstalled && preferences.getBoolean(preferenceKey, false)) {
            error = PiracyCheckerError.BLOCK_PIRATE_APP;
        } else if (unauthorizedAppsCheck && (pirate = installedPirateApp()) != null) {
            if (blockIfUninstalled) preferences.edit().putBoolean(preferenceKey, true).apply();
            error = PiracyCheckerError.PIRATE_APP_INSTALLED;
        } else if (debugCheck && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            error = PiracyCheckerError.USING_DEBUG_APP;
        } else if ((foldersCheck || apkCheck) && pirateFilesPresent()) {
            error = PiracyCheckerError.PIRATE_APP_INSTALLED;
        }
        if (error == null) callback.allow();
        else callback.doNotAllow(error, pirate);
    }

    public void destroy() {
        callback = null;
        context = null;
    }

    /** Base64 SHA of each signing certificate, compared with the configured values. */
    @SuppressWarnings("deprecation")
    private boolean signatureValid() {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) return false;
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String hash = Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();
                for (String expected : signatures) {
                    if (hash.equals(expected.trim())) return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    private PirateApp installedPirateApp() {
        for (PirateApp app : PIRATE_APPS) {
            try {
                context.getPackageManager().getPackageInfo(app.packageName, 0);
                return app;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return null;
    }

    /** Folders (foldersCheck) or APK files (apkCheck) the piracy tools leave in storage. */
    @SuppressWarnings("deprecation")
    private boolean pirateFilesPresent() {
        File root = Environment.getExternalStorageDirectory();
        if (foldersCheck && (new File(root, "LuckyPatcher").exists() || new File(root, "Freedom").exists())) return true;
        File[] files = apkCheck ? new File(root, "Download").listFiles() : null;
        if (files != null) {
            for (File f : files) {
                String n = f.getName().toLowerCase();
                if (n.endsWith(".apk") && (n.contains("luckypatcher") || n.contains("freedom"))) return true;
            }
        }
        return false;
    }
}
