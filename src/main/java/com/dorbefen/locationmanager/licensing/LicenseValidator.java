/*
 * Decides whether the host app is licensed by comparing a value from the app's manifest metadata
 * with a digest built from a built-in key and the app's package name. isLicensed and checkLicense
 * call validateLicense, which gets the built-in key from getLicenseKey, reads the manifest value
 * and hashes through reflection. The result is cached in static fields that every caller shares.
 * Failures are logged as a boxed message and also posted to the main thread through a lazily
 * created handler. Whenever isDebuggable finds the debuggable flag set, isLicensed returns true
 * whatever the key.
 */
package com.dorbefen.locationmanager.licensing;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.LicenseErrorReporter;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class LicenseValidator {

    /**
     * Created on first use by getMainHandler and then reused for every error report.
     */
    private static Handler mainHandler;

    /**
     * True once validateLicense has run and its result is kept. A failed check in a non-debuggable
     * build sets it back to false, so the next isLicensed call validates again.
     */
    private static boolean checkedFlag = false;
    /**
     * Last result of validateLicense. isLicensed only trusts it while checkedFlag is set.
     */
    private static boolean licensedResult = false;
    /**
     * Set only by readManifestKey when a non-null string is found, and never cleared. isLicensed
     * needs it set as well as a passing hash.
     */
    private static boolean hasManifestKey = false;

    // Decoded at class load; not referenced by this class.
    private static final String metaKey = Application.decodeNamespace("");
    private static final String legacyMetaKey = Application.decodeNamespace("");
    private static final String headerSeparator = Application.decodeNamespace("");
    private static final String debugNotice = Application.decodeNamespace("");
    private static final String boxFooter = Application.decodeNamespace("");
    private static final String logTag = Application.decodeNamespace("");
    private static final String hashSeparator = Application.decodeNamespace("");
    private static final String hashSalt = Application.decodeNamespace("");
    private static final String hexFormatPrefix = Application.decodeNamespace("");
    private static final String hexFormatSuffix = Application.decodeNamespace("");
    private static final String debuggableFieldName = Application.decodeNamespace("");
    private static final String digestClassName = Application.decodeNamespace("");
    private static final String getInstanceMethodName = Application.decodeNamespace("");
    private static final String digestMethodName = Application.decodeNamespace("");
    private static final String digestAlgorithm = Application.decodeNamespace("");
    private static final String charsetName = Application.decodeNamespace("");
    private static final String packageSeparator = Application.decodeNamespace("");
    private static final String missingKeyTitle = Application.decodeNamespace("");
    private static final String missingKeyMessage = Application.decodeNamespace("");
    private static final String invalidKeyTitle = Application.decodeNamespace("");
    private static final String invalidKeyPrefix = Application.decodeNamespace("");

    /**
     * Final package-name segments that validateLicense may drop before a second hash attempt.
     */
    private static final List<String> knownSuffixes = java.util.Arrays.asList(
            Application.decodeNamespace(""),
            Application.decodeNamespace(""),
            Application.decodeNamespace(""),
            Application.decodeNamespace(""),
            Application.decodeNamespace(""),
            Application.decodeNamespace(""),
            Application.decodeNamespace("")
    );

    /**
     * The first marker check that succeeds, in this fixed order, picks which of six key literals
     * is decoded. The last literal is used when no marker class is found.
     */
    public static String getLicenseKey() {
        String key;
        if (hasSpecialClass()) {
            key = "";
        } else if (hasMarkerClass()) {
            key = "";
        } else if (hasLegacyClass()) {
            key = "";
        } else if (hasOtherClass()) {
            key = "";
        } else if (hasAltClass()) {
            key = "";
        } else {
            key = "";
        }
        return Application.decodeNamespace(key);
    }

    private static boolean hasSpecialClass() {
        return isClassPresent(Application.decodeNamespace("")) || isClassPresent(Application.decodeNamespace(""));
    }

    /**
     * Prefers the first metadata entry and reads the second only when the first is absent. A
     * missing bundle, a missing entry or a non-string value all return null without setting
     * hasManifestKey.
     */
    private static String readManifestKey(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            if (bundle == null) return null;

            String value = null;
            if (bundle.containsKey(Application.decodeNamespace(""))) {
                value = bundle.getString(Application.decodeNamespace(""));
            } else if (bundle.containsKey(Application.decodeNamespace(""))) {
                value = bundle.getString(Application.decodeNamespace(""));
            }

            if (value == null) return null;

            hasManifestKey = true;

            return value;
        } catch (PackageManager.NameNotFoundException e) {
            // An unresolvable own package is reported like any other license error before null is
            // returned.
            reportError(context, Application.decodeNamespace(""), e.getMessage());
            return null;
        }
    }
    /**
     * Joins with the separator only between items, so an empty list gives an empty string and one
     * item gives that item alone.
     */
    private static String joinWithSeparator(List<String> items, String separator) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String item : items) {
            if (!first) {
                sb.append(separator);
            }
            first = false;
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * Builds a box from a header with the code and package name, a row with the message, an extra
     * row in debuggable builds and a footer. It logs that box at error level.
     */
    private static void reportError(Context context, String errCode, String errMessage) {
        StringBuffer sb = new StringBuffer();
        String packageName = context.getPackageName();
        sb.append(TSLog.header(errCode + Application.decodeNamespace("") + packageName));
        sb.append(TSLog.boxRow(errMessage));
        if (isDebuggable(context)) {
            sb.append(TSLog.boxRow(Application.decodeNamespace("")));
        }
        sb.append(Application.decodeNamespace(""));
        String logMessage = sb.toString();
        android.util.Log.e(Application.decodeNamespace(""), logMessage);
        // Besides the log, the same code and message are handed to a reporter that runs later on
        // the main thread.
        getMainHandler().post(new LicenseErrorReporter(context, errCode, errMessage));
    }

    /**
     * A class that is found is also loaded and initialised. Only ClassNotFoundException counts as
     * absent, so other loading errors reach the caller.
     */
    private static boolean isClassPresent(String fqcn) {
        try {
            Class.forName(fqcn);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static boolean matchesHash(String packageName, String key, String manifestKey) {
        // The digest input is the key, a separator, the package name and two more decoded pieces,
        // so a different package name gives a different expected value.
        String input = key + Application.decodeNamespace("") + packageName + Application.decodeNamespace("") + Application.decodeNamespace("");
        byte[] digest = hashViaReflection(input);
        if (digest != null) {
            // The width in the format string is twice the digest length, so a 32-byte digest puts
            // 64 there. The BigInteger is built from the bytes as a non-negative number.
            String expected = String.format(Application.decodeNamespace("") + (digest.length * 2) + Application.decodeNamespace(""), new BigInteger(1, digest));
            // The comparison ignores case. A null digest from a failed reflective call always
            // counts as no match.
            return expected.equalsIgnoreCase(manifestKey);
        }
        return false;
    }

    private static boolean hasMarkerClass() {
        return isClassPresent(Application.decodeNamespace(""));
    }

    private static boolean hasLegacyClass() { return isClassPresent(Application.decodeNamespace("")) || isClassPresent(Application.decodeNamespace("")); }

    /**
     * Validates only while no result is cached, so repeated calls after a pass cost no further
     * hashing.
     */
    public static boolean isLicensed(Context context) {
        if (!checkedFlag) {
            licensedResult = validateLicense(context);
        }
        // A passing result also needs checkedFlag and hasManifestKey, so licensedResult alone
        // never makes this true.
        return isDebuggable(context) || (checkedFlag && licensedResult && hasManifestKey);
    }

    /**
     * Runs the same validation only for its logging and error reporting, and drops the boolean.
     */
    public static void checkLicense(Context context) {
        isLicensed(context);
    }

    private static boolean validateLicense(Context context) {
        String key = getLicenseKey();
        String packageName = context.getPackageName();

        String manifestKey = readManifestKey(context);
        boolean debuggable = isDebuggable(context);

        // The check is marked done before any outcome is known. Only the failure paths of
        // non-debuggable builds undo it.
        markChecked();

        if (manifestKey == null) {
            reportError(context, Application.decodeNamespace(""), Application.decodeNamespace(""));
            if (!debuggable) {
                // Clearing the flag means a later isLicensed call repeats the check and reports
                // the error again.
                checkedFlag = false;
            }
            return false;
        }

        try {
            if (matchesHash(packageName, key, manifestKey)) {
                return true;
            }
            // Retry without a known trailing package segment.
            String[] parts = packageName.split(Application.decodeNamespace(""));
            // The split pattern is a regular expression, and a name with no separator yields one
            // part, which is the whole name.
            String suffix = parts[parts.length - 1];
            // For parts [x, y, z] with z in the list, the retry hashes x and y joined by the
            // separator. With a single part the retry hashes an empty string.
            if (knownSuffixes.contains(suffix)) {
                String bundleId = joinWithSeparator(java.util.Arrays.asList(java.util.Arrays.copyOf(parts, parts.length - 1)), Application.decodeNamespace(""));
                if (matchesHash(bundleId, key, manifestKey)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // A thrown exception, such as an unexpected split result, is only logged, and control
            // goes on to the invalid-key report below.
            String errorMsg = TSLog.error(Application.decodeNamespace("") + e.getMessage());
            android.util.Log.e(Application.decodeNamespace(""), errorMsg);
        }

        // The invalid-key message carries the manifest value that failed both attempts.
        String errMessage = Application.decodeNamespace("") + manifestKey;
        reportError(context, Application.decodeNamespace(""), errMessage);
        if (!debuggable) {
            checkedFlag = false;
        }
        return false;
    }

    private static boolean hasAltClass() { return isClassPresent(Application.decodeNamespace("")); }

    private static boolean hasOtherClass() {
        return isClassPresent(Application.decodeNamespace("")) || isClassPresent(Application.decodeNamespace(""));
    }

    /**
     * Only sets checkedFlag; resetting it is left to the failure paths in validateLicense.
     */
    private static void markChecked() {
        checkedFlag = true;
    }

    /**
     * Creation is bound to the main looper whatever thread calls first.
     */
    public static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Tests the app's flags against a mask read at run time from a static int field of
     * ApplicationInfo.
     */
    private static boolean isDebuggable(Context context) {
        final String pn = context.getPackageName();
        int flags = 0;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(pn, 0);
            try {
                Field field = ApplicationInfo.class.getDeclaredField(Application.decodeNamespace(""));
                field.getInt(field);
                flags = appInfo.flags;
                // True when any bit of the mask is set in the app's flags.
                return (flags & field.getInt(field)) != 0;
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Reached when the field cannot be read or the package is not found. The latter is ignored
        // silently, and both count as not debuggable.
        return false;
    }

    /**
     * Looks up a class, a factory method taking a String and an instance method taking bytes by
     * name. It makes an instance for a named algorithm and digests the input encoded with a named
     * charset.
     */
    private static byte[] hashViaReflection(String input) {
        try {
            Class<?> securityClass = Class.forName(Application.decodeNamespace(""));
            Method getInstance = securityClass.getMethod(Application.decodeNamespace(""), String.class);
            Method digestBytes = securityClass.getMethod(Application.decodeNamespace(""), byte[].class);
            Object digestInstance = getInstance.invoke(securityClass, Application.decodeNamespace(""));
            return (byte[]) digestBytes.invoke(digestInstance,
                    new Object[]{ input.getBytes(Application.decodeNamespace(""))});
        } catch (ClassNotFoundException e) {
            android.util.Log.e(Application.decodeNamespace(""), Application.decodeNamespace("") + e.getMessage());
        } catch (NoSuchMethodException e) {
            android.util.Log.e(Application.decodeNamespace(""), Application.decodeNamespace("") + e.getMessage());
        } catch (IllegalAccessException e) {
            android.util.Log.e(Application.decodeNamespace(""), Application.decodeNamespace("") + e.getMessage());
        } catch (InvocationTargetException e) {
            android.util.Log.e(Application.decodeNamespace(""), Application.decodeNamespace("") + e.getMessage());
        } catch (Exception e) {
            android.util.Log.e(Application.decodeNamespace(""), Application.decodeNamespace("") + e.getMessage());
        }
        // Each failure, including an unknown charset that only the generic catch handles, is
        // logged and turned into null, which matchesHash treats as a mismatch.
        return null;
    }
}
