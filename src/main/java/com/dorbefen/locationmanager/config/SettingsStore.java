/*
 * Holds the location manager's settings as static fields of one class, backed by SharedPreferences
 * and described by the Setting entries in the settings list (key, type code, default, minimum,
 * setter name, read-only and preserve flags). applySettings takes incoming JSON, and for each
 * matching writable entry it reads and clamps the value, runs it through an optional reflective
 * setter, stores it in the field whose name equals the key, and writes it to preferences.
 * persistDefaults does the same with defaults, and toJsonObject reads the stored values back out.
 * Type codes mean the same in each switch: 0 String, 1 Integer, 2 Float, 3 Boolean, 4 Long, 5
 * JSONObject, 6 JSONArray. applyDefaults, depending on static check flags, either runs a
 * package-signature check that reports failure through the Android log and an EventBus event, or
 * writes defaults.
 */
package com.dorbefen.locationmanager.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.licensing.LicenseValidator;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backing store for all settings
 */
public class SettingsStore {
    public static final long retryDelayMillis = 5L;
    public static final float maxDistance = 100.0F;
    public static final long timeoutMillis = 10000L;
    public static final int accuracyThreshold = 75;
    public static final boolean notifyOnExit = false;
    public static final int modeOff = 0;
    public static final boolean verbose = false;
    public static final int modeOn = 1;
    public static final int invalidValue = -1;
    public static final boolean autoStart = true;
    public static final boolean enableLog = false;
    public static final int unknownValue = -1;
    public static final boolean telemetry = false;
    public static final boolean allowBackground = true;
    public static final boolean syncEnabled = false;
    public static final boolean cacheEnabled = false;
    public static final int defaultInterval = -1;
    public static final boolean debugLogging = false;
    public static final int maxAttempts = 5;
    public static final int retryCount = 3;
    public static final int stateIdle = 0;
    public static final long intervalMillis = 1000L;
    public static final long pollMillis = 10000L;
    public static final long tickMillis = 1000L;
    public static final boolean allowNetwork = true;
    public static final boolean uploadEnabled = false;
    public static final long zero = 0L;
    public static final int batchSize = 25;

    public static final String keyPrefix = Application.decode("");
    public static final String keyName = Application.decode("");
    public static final String keyValue = Application.decode("");
    public static final String hashKey = Application.decode("");
    public static final String separator = "";
    public static final String keySecret = "";
    public static final String headerKey = Application.decode("");
    public static final String prefixText = "";
    public static final String suffixText = "";
    public static final String urlScheme = Application.decode("");
    private static final String digestSalt = Application.decode("");
    public static final String urlHost = Application.decode("");
    public static final String urlPath = "";
    public static final String urlQuery = "";
    public static final String labelKey = Application.decode("");

    public static final Float defaultPercent = 100.0F;

    // Extendable list of Setting meta data
    public static ArrayList<Setting> settings = new ArrayList<>();
    /**
     * Holds the keys that the last applySettings call found in its JSON, whether or not reading
     * them then succeeded; hasSetting answers from this list, and each applySettings call clears
     * it first.
     */
    public static ArrayList<String> keysCache = new ArrayList<>();

    /**
     * Changed only through setInitialized; isReadyToStart needs it false.
     */
    private static boolean initialized = false;
    /**
     * Set to true by markChecked as soon as verifySignature obtains a digest instance, before any
     * hash is compared, so it is true after a mismatch as well.
     */
    private static boolean checked = false;
    private static boolean checkedBattery = false;
    private static boolean checkedNetwork = false;
    // Used for package-signature-verification.
    private static boolean metaFound = false;
    /**
     * Assigned by verifySignature from isDebuggable; when true, reportFailure swaps in its own
     * title and message.
     */
    private static boolean debuggable = false;
    /**
     * Turned true at the end of applySettings and read by isLoaded; nothing shown here sets it
     * back to false.
     */
    private static boolean loaded = false;

    public static final Float speedThreshold = 10.0F;
    public static final Integer intervalSeconds = 60;
    public static final Float scaleFactor = 1.0F;
    public static final Integer fetchLimit = 25;
    public static final Boolean enabledFlag = false;
    public static final Integer retries = 0;
    public static final Integer heartbeatMillis = 60000;
    /**
     * Takes the value of retries at class initialisation, so it starts at 0.
     */
    public static final Integer currentTries = retries;
    public static final String fallbackId = null;

    /**
     * Starts from enabledFlag, so it is false until something assigns it.
     */
    public static Boolean sessionStarted = enabledFlag;
    public static Integer logLevel = 5;
    public static Integer maxHistoryCount = 3;

    public static String licenseKey;

    public static String deviceId;
    public static String locale;
    public static String vendorName;
    public static String packageFilter;
    public static Boolean networkEnabled;
    public static Boolean providerEnabled;
    public static Boolean moving;
    public static Boolean running;
    public static Boolean paused;
    public static Boolean sdkSupported;
    public static Boolean debugMode;
    public static Boolean headlessEnabled;
    public static Boolean stopOnTerminate;
    public static Boolean batteryOptimized;
    public static Boolean wifiEnabled;
    public static Boolean scheduled;
    public static Boolean geofenceEnabled;
    public static Boolean sensorEnabled;
    public static Boolean isForeground;
    public static Boolean motionEnabled;
    public static Boolean startOnBoot;
    public static Boolean pinned;
    public static Boolean alarmEnabled;
    public static Boolean hasPermission;
    public static Boolean lowPower;

    public static Integer updateInterval;
    public static Integer distanceFilter;
    public static Integer stopTimeout;
    public static Integer requestRate;
    public static Integer requestCode;
    public static Integer heartbeatInterval;
    public static Integer maxHistory;
    public static Integer priority;
    public static Integer fastestInterval;
    public static Integer maxRecords;
    public static Integer backoffSeconds;
    public static Integer cacheSize;
    public static Integer maxRetries;

    public static String accountId;

    public static Float maxSpeed;
    public static Float minDistance;
    public static Float accuracy;
    public static Float speedFactor;
    public static String fileName;
    public static JSONObject settingsJson;
    public static JSONObject overrideJson;
    public static JSONObject defaultsJson;
    public static ArrayList<Integer> activityTypes;
    public static String tagName;
    public static String primaryUrl;
    public static String secondaryUrl;
    public static String userAgent;
    public static String httpHeader;
    public static String version;
    public static String uniqueId;
    public static Long timestamp;
    public static Long startTime;
    public static Long lastHeartbeat;
    public static Long elapsedRealtime;
    public static Long elapsedBase;
    public static Long uptimeOffset;
    public static String sessionToken;

    public static JSONArray geofences;
    /**
     * Every preference read and write in this class goes through this reference, so it must be
     * assigned before any of those methods runs.
     */
    private static SharedPreferences prefs;

    /**
     * On API 26 (O) and above this sets sdkSupported to true; below that it leaves the field as it
     * is.
     */
    private static boolean checkSdkSupported() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            sdkSupported = true;
        }
        // Boolean.TRUE.equals turns a null field into false rather than throwing, so an unset
        // field on an older SDK reads as unsupported.
        return Boolean.TRUE.equals(sdkSupported);
    }

    private static boolean getAlarmEnabled() {
        return alarmEnabled;
    }

    private static long getStartTime() {
        return startTime;
    }

    /**
     * An empty name is reported as null, so callers get either a usable name or null.
     */
    private static String getFileNameOrNull() {
        return !fileName.isEmpty() ? fileName : null;
    }

    private static JSONObject getDefaultsJson() {
        return defaultsJson;
    }

    private static String getLocale() {
        return locale;
    }

    private static Integer getUpdateInterval() {
        return updateInterval;
    }

    private static String getDeviceIdOrEmpty() {
        // Falls back to a decoded constant when no device id has been assigned.
        return (deviceId != null) ? deviceId: Application.decode("");
    }

    private static String getVendorName() {
        return vendorName;
    }

    private static Integer getDistanceFilter() {
        return distanceFilter;
    }

    private static boolean isLowPower() {
        return lowPower;
    }

    private static String getPackageFilterOrNull() {
        return !packageFilter.isEmpty() ? packageFilter : null;
    }

    private static Integer getMaxHistory() {
        return maxHistory;
    }

    private static long getElapsedRealtime() {
        return elapsedRealtime;
    }

    private static String getTagNameValidated() {
        // The tag name must match one of two accepted values, compared ignoring case; any other
        // value is logged and replaced with a decoded constant. A matching value is returned in
        // its stored case.
        if (!tagName.equalsIgnoreCase(Application.decode("")) && !tagName.equalsIgnoreCase(Application.decode(""))) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + tagName));
            tagName = Application.decode("");
        }
        return tagName;
    }

    private static int getLogLevel() {
        return logLevel;
    }

    private static int getMaxHistoryCount() {
        return maxHistoryCount;
    }

    private static int getPriority() {
        return priority;
    }

    private static int getCacheSize() {
        return cacheSize;
    }

    private static Integer getMaxRecords() {
        return maxRecords;
    }

    private static Integer getMaxRetries() {
        return maxRetries;
    }

    private static String getPrimaryUrl() {
        return primaryUrl;
    }

    private static String getSecondaryUrl() {
        return secondaryUrl;
    }

    private static String getHttpHeader() {
        return httpHeader;
    }

    private static Integer getFastestInterval() {
        return fastestInterval;
    }

    private static String getUserAgentOrSecondaryUrl() {
        // An empty user agent makes the method return secondaryUrl.
        return userAgent.isEmpty() ? secondaryUrl : userAgent;
    }

    /**
     * Returns minDistance unchanged when distance is zero or negative or the device is moving.
     * moving and minDistance must be set, because unboxing a null would throw
     * NullPointerException.
     */
    private static float adjustDistance(float distance) {
        float result = minDistance;
        if (!(distance <= 0) && !isMoving()) {
            // Rounds to the nearest multiple of 5, then expresses it in steps of 5.
            float ratio = (float) (Math.floor(distance / 5.0 + 0.5) * 5.0 / 5.0);
            // Worked example: distance 12 gives floor(2.4 + 0.5) = 2, so with minDistance 10 and
            // speedFactor 0.5 the result is 10 + 10 × 0.5 × 2 = 20.
            distance = !(ratio < 0) ? ratio : 0;
            result = minDistance + (minDistance * speedFactor * distance);
        }
        return result;
    }

    private static long getElapsedBase() {
        return elapsedBase;
    }

    private static Boolean hasSetting(String key) {
        return keysCache.contains(key);
    }

    /**
     * Reads one stored value using the getter that matches the entry's type code, and falls back
     * to the entry's default when the key is absent. An unknown type code gives null.
     */
    private static Object readPreference(Setting meta) {
        Object value = null;
        try {
            switch (meta.type) {
                case 3: // Boolean
                    // SharedPreferences throws ClassCastException when the stored value has
                    // another type, and the cast of defaultValue can throw it too; both cases
                    // reach the catch below.
                    value = prefs.getBoolean(meta.key, (boolean) meta.defaultValue);
                    break;
                case 1: // Integer
                    value = prefs.getInt(meta.key, (int) meta.defaultValue);
                    break;
                case 4: // Long
                    value = prefs.getLong(meta.key, (long) meta.defaultValue);
                    break;
                case 2: // Float
                    value = prefs.getFloat(meta.key, (float) meta.defaultValue);
                    break;
                case 0: // String
                    // A null default is passed through as null instead of being converted to a
                    // string.
                    value = prefs.getString(meta.key, (meta.defaultValue != null) ? meta.defaultValue.toString() : null);
                    break;
                case 5: // JSONObject
                    try {
                        // JSON types are stored as text, see writePreference. Text that does not
                        // parse is logged and replaced by an empty object, so callers always get a
                        // JSONObject.
                        value = new JSONObject(prefs.getString(meta.key, meta.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + meta.key));
                        value = new JSONObject();
                        e.printStackTrace();
                    }
                    break;
                case 6: // JSONArray
                    try {
                        value = new JSONArray(prefs.getString(meta.key, meta.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + meta.key));
                        value = new JSONArray();
                        e.printStackTrace();
                    }
                    break;
            }
        } catch (ClassCastException e) {
            // On a type mismatch the entry's default is returned in place of the stored value.
            TSLog.logger.warn(TSLog.warn(Application.decode("") + meta.key + Application.decode("")));
            value = meta.defaultValue;
        }
        return value;
    }

    /**
     * Substitutes the default for a null value. When the entry names a setter, it looks up a
     * declared method with that name and invokes it statically. The value it received is returned
     * in every case and does not depend on what the setter did.
     */
    private static Object applyMethodValue(Object value, Setting meta) {
        if (value == null) {
            value = meta.defaultValue;
        }
        // Entries without a setter skip reflection, and their value goes straight to
        // setFieldValue.
        if (meta.setterName == null) {
            return value;
        }
        try {
            Method method = null;

            // The lookup uses the boxed parameter class, so only a setter declared with exactly
            // that parameter type is found. Type codes 3, 5 and 6 get no lookup, so no setter is
            // invoked for them.
            switch (meta.type) {
                case 0:
                    method = SettingsStore.class.getDeclaredMethod(meta.setterName, String.class);
                    break;
                case 1:
                    method = SettingsStore.class.getDeclaredMethod(meta.setterName, Integer.class);
                    break;
                case 2:
                    method = SettingsStore.class.getDeclaredMethod(meta.setterName, Float.class);
                    break;
                case 4:
                    method = SettingsStore.class.getDeclaredMethod(meta.setterName, Long.class);
                    break;
            }
            if (method != null) {
                // The receiver argument is ignored for static methods. Lookup or invocation
                // failures are logged, and the value is still returned.
                method.invoke(SettingsStore.class, value);
            }
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Obtains a setting value from a JSONObject
     */
    private static Object readJsonValue(JSONObject json, Setting setting) throws JSONException {
        // json.get throws JSONException for a missing key; applySettings calls this only after
        // json.has has confirmed the key.
        Object value = json.get(setting.key);
        // Check for explicit JSONObject.NULL
        if (value.equals(null)) {
            return setting.defaultValue;
        }
        // The typed getters coerce, for example a numeric string to an int, and throw when they
        // can't. String, JSON and Boolean minimums skip the clamp below.
        try {
            switch (setting.type) {
                case 3:
                    value = json.getBoolean(setting.key);
                    break;
                case 1:
                    value = json.getInt(setting.key);
                    break;
                case 4:
                    value = json.getLong(setting.key);
                    break;
                case 2:
                    // JSON numbers are read as double and narrowed to float, so precision beyond
                    // float is dropped before storage.
                    value = (float) json.getDouble(setting.key);
                    break;
            }
        } catch (NumberFormatException e) {
            // A value that cannot be converted to the expected number is logged along with the
            // default, and the default is returned.
            TSLog.logger.warn(TSLog.warn(Application.decode("") + setting.key + Application.decode("") + value +
                    Application.decode("") + (setting.defaultValue) + Application.decode("")));
            return setting.defaultValue;
        }
        // Without a minimum the converted value is returned as is.
        if (setting.minValue == null) {
            return value;
        }
        Object minValue = null;

        // Clamps numeric types up to their minimum. Example: minimum 10 and value 3 give minValue
        // 10, so 10 is stored and a warning names both numbers. Value 15 leaves minValue null and
        // keeps 15.
        switch (setting.type) {
            case 1:
                minValue = ((int) value < (int) setting.minValue) ? setting.minValue : null;
                break;
            case 2:
                minValue = ((float) value < (float) setting.minValue) ? setting.minValue : null;
                break;
            case 4:
                minValue = ((long) value < (long) setting.minValue) ? setting.minValue : null;
                break;
        }
        if (minValue != null) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + setting.key + Application.decode("") + value + Application.decode("")
                    + minValue
            ));
            value = minValue;
        }
        return value;
    }

    /**
     * Updates the field first and then persists it. apply() writes asynchronously, so the
     * in-memory field is current before the disk copy is.
     */
    private static void setStartTime(long value) {
        startTime = value;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(Application.decode(""), startTime);
        editor.apply();
    }

    private static void setLowPower(Boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        lowPower = value;
        editor.putBoolean(Application.decode(""), lowPower);
        editor.apply();
    }


    /**
     * Persists under a decoded key rather than a Setting key. Unboxing a null value throws
     * NullPointerException at putFloat.
     */
    private static void setMaxSpeed(Float value) {
        maxSpeed = value;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(Application.decode(""), maxSpeed);
        editor.apply();
    }

    private static void setRequestCode(Integer value) {
        requestCode = value;
    }

    /**
     * Stages one value in the caller's editor using the put method for the type code. The caller
     * must apply the editor, so many values can be written in one commit.
     */
    private static void writePreference(Object value, Setting meta, SharedPreferences.Editor editor) {
        switch (meta.type) {
            case 3:
                editor.putBoolean(meta.key, (boolean) value);
                break;
            case 1:
                editor.putInt(meta.key, (int) value);
                break;
            case 4:
                editor.putLong(meta.key, (long) value);
                break;
            case 2:
                editor.putFloat(meta.key, (float) value);
                break;
            case 0:
                // A null string is written as null and not as the text "null".
                editor.putString(meta.key, (value != null) ? value.toString() : null);
                break;
            case 5:
            case 6:
                // JSON values are saved as their text, which readPreference parses back. A null
                // value here would throw NullPointerException.
                editor.putString(meta.key, value.toString());
                break;
        }
    }

    /**
     * When the app is debuggable the caller's title and message are replaced with decoded
     * constants. The text is framed by TSLog helpers and sent to Logcat.
     */
    private static void reportFailure(String title, String message) {
        if (debuggable) {
            title = Application.decode("");
            message = Application.decode("");
        }
        StringBuffer log = new StringBuffer();
        log.append(TSLog.header(title))
                .append(TSLog.boxRow(message));

        Log.i(Application.decode(""), log.toString());
        // Listeners on the default EventBus receive the same title and message that were logged.
        EventBus.getDefault().post(new SettingsFailureEvent(title, message));
    }

    /**
     * Applies every writable setting present in the given JSON, storing it in its field and in SharedPreferences.
     */
    private static void applySettings(JSONObject json) {
        // Clearing first makes keysCache reflect only this JSON, not earlier calls.
        keysCache.clear();
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < settings.size(); i++) {
            Setting setting = settings.get(i);
            if (!setting.readOnly && json.has(setting.key)) {
                try {
                    // The key is recorded before reading, so it stays in keysCache even if
                    // readJsonValue throws.
                    keysCache.add(setting.key);
                    Object value = readJsonValue(json, setting);
                    // The setter's return becomes the field value, through applyMethodValue and
                    // then setFieldValue, which needs a declared field whose name equals the key.
                    setFieldValue(applyMethodValue(value, setting), setting);
                    // The value written to preferences comes from readJsonValue, not from the
                    // setter's return.
                    writePreference(value, setting, editor);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs after the loop so that any logLevel or maxHistoryCount values applied above take
        // effect. Unboxing a null field would throw here.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getMaxHistoryCount());
        // One apply() commits every staged value together, asynchronously.
        editor.apply();
        loaded = true;
    }

    /**
     * Reads a decoded meta-data key from the application manifest. metaFound turns true only when
     * that key holds a non-null string. A missing package gives null.
     */
    private static String readMetaDataKey(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String metaDataValue = ai.metaData.getString(Application.decode(""));
            if (metaDataValue == null) return null;
            metaFound = true;
            return metaDataValue;
        } catch (PackageManager.NameNotFoundException e) { }
        return null;
    }

    /**
     * Each case, default included, returns the argument, so the result always equals the input; a
     * null argument throws when the switch unboxes it.
     */
    private static Integer normalizeState(Integer oldState){
        switch(oldState) {
            case -2: return -2;
            case -1: return -1;
            case 0: return 0;
            case 1: return 1;
            case 2: return 2;
            default: return oldState;
        }
    }

    private static void setLicenseKey(String value){
        licenseKey = value;
    }

    private static void setHeadlessEnabled(boolean value) {
        headlessEnabled = value;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decode(""), headlessEnabled);
        editor.apply();
    }

    private static boolean isStopOnTerminate() {
        return stopOnTerminate;
    }

    private static String getUniqueId() {
        return uniqueId;
    }

    private static Float getMaxSpeed() {
        return maxSpeed;
    }

    private static Integer getStopTimeout() {
        return stopTimeout;
    }

    /**
     * Reflectively reads a static int field of ApplicationInfo, named by a decoded string, and
     * tests that bit in the app's flags. If the field is missing or inaccessible the error is
     * logged and the result is false.
     */
    private static boolean isDebuggable(Context context) {
        boolean debuggable = false;
        String appPackageName = context.getPackageName();
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo appinfo;
            try {
                Field DEBUGGABLE = ApplicationInfo.class.getDeclaredField(Application.decode(""));
                appinfo = packageManager.getApplicationInfo(appPackageName, 0);
                int appInfoFlag = appinfo.flags;
                // The argument to getInt is ignored because the field is static.
                int debugFlag = DEBUGGABLE.getInt(DEBUGGABLE);
                debuggable = (appInfoFlag & debugFlag) != 0;
            } catch (NoSuchFieldException | IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }

        } catch (PackageManager.NameNotFoundException e) {
            debuggable = false;
        }
        return debuggable;
    }

    /**
     * Strips a decoded pattern, splits on a decoded separator, and maps each token, ignoring case,
     * to one of the codes 0, 1, 2, 8 or 7. Example: three tokens where one is unknown give a
     * two-element list, and the unknown one is logged.
     */
    private static ArrayList<Integer> parseIntList(String intList) {
        ArrayList<Integer> results = new ArrayList<>();
        intList = intList.replaceAll(Application.decode(""), "");
        List<String> items = Arrays.asList(intList.split(Application.decode("")));
        for (String item : items) {
            // -2 marks a token that matched nothing; the check below keeps it out of the results.
            int matchedType = -2;
            // Yipes, that's a fat ugly list-of-ifs.
            if (item.equalsIgnoreCase(Application.decode(""))) {
                matchedType = 0;

            } else if (item.equalsIgnoreCase(Application.decode(""))) {
                matchedType = 1;

            } else if (item.equalsIgnoreCase(Application.decode(""))) {
                matchedType = 2;

            } else if (item.equalsIgnoreCase(Application.decode(""))) {
                matchedType = 8;

            } else if (item.equalsIgnoreCase(Application.decode(""))) {
                matchedType = 7;
            } else {
                TSLog.logger.warn(TSLog.error(Application.decode("") + item));
            }
            if (matchedType > -2) {
                results.add(matchedType);
            }
        }
        return results;
    }

    private static JSONObject getSettingsJson() {
        return settingsJson;
    }

    private static boolean isForeground() {
        return isForeground;
    }

    /**
     * Returns whatever LicenseValidator.isLicensed returns for the context, with no other check.
     */
    public static boolean isPowerSaveIgnored(Context context) {
        return LicenseValidator.isLicensed(context);
    }

    /**
     * Both fields must be set; unboxing either one when it is null throws NullPointerException.
     */
    private static boolean isRecordLimitEnabled() {
        return hasPermission && (maxRecords != 0);
    }

    private static Integer getRequestRate() {
        return requestRate;
    }

    /**
     * Does nothing except call LicenseValidator.checkLicense with the context.
     */
    public static void requestPowerExemption(final Context context) {
        LicenseValidator.checkLicense(context);
    }

    private static JSONArray getGeofences() {
        return geofences;
    }

    private static String getVersion() {
        return version;
    }

    /**
     * Returns true only when the stored meta-data value equals the computed hash, ignoring case.
     * In every other case it reports a failure and returns false. It also updates debuggable, and
     * through its callees metaFound and checked.
     */
    private static boolean verifySignature(Context context) {
        debuggable = isDebuggable(context);

        String appPackageName = context.getPackageName();

        String metaDataValue = readMetaDataKey(context);
        String title;
        String message = appPackageName;

        // Absent meta-data gets its own title and message, distinct from a hash mismatch.
        if (metaDataValue == null) {
            title = Application.decode("");
            message = Application.decode("");
        } else {
            try {
                MessageDigest md = MessageDigest.getInstance(Application.decode(""));
                markChecked();
                try {
                    // The digest input is the package name followed by two decoded constants,
                    // encoded with a decoded charset name.
                    byte[] messageDigest = md.digest((appPackageName + Application.decode("") + Application.decode("")).getBytes(Application.decode("")));
                    BigInteger number = new BigInteger(1, messageDigest);
                    // The digest becomes a non-negative BigInteger, and the format width is twice
                    // the digest length in bytes; a 16-byte digest, for example, gives width 32.
                    String signatureHash = String.format(Application.decode("") + (messageDigest.length * 2) + Application.decode(""), number);

                    // A match returns immediately, so the failure report below is skipped.
                    if (signatureHash.equalsIgnoreCase(metaDataValue)) {
                        return true;
                    }
                } catch (Exception e) {
                    TSLog.logger.error(TSLog.error(Application.decode("")));
                }
            } catch (Exception e) { }

            title = Application.decode("");
        }
        // Reached on mismatch, on missing meta-data, and on any exception while hashing; each path
        // is reported the same way.
        reportFailure(title, message);
        return false;
    }

    private static boolean isHeadlessEnabled() {
        return headlessEnabled;
    }

    private static boolean isSessionStarted() {
        return sessionStarted;
    }

    private static boolean isPaused() {
        return paused;
    }

    private static long getTimestamp() {
        return timestamp;
    }

    /**
     * Includes only keys that are actually stored, so settings that were never written are left
     * out, not shown with their defaults.
     */
    private static JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        for (int i = 0, size = settings.size(); i< size; i++) {
            Setting setting = settings.get(i);
            if (prefs.contains(setting.key)) {
                Object value = readPreference(setting);
                if (setting.type == 2) {
                    // Floats go through their string form so that, for example, 0.1f appears as
                    // 0.1 rather than 0.10000000149011612 from plain widening.
                    value = Double.valueOf(value.toString());
                }
                try {
                    json.put(setting.key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    TSLog.logger.error(TSLog.error(Application.decode("") + setting.key + Application.decode("")), e);
                }
            }
        }
        return json;
    }

    private static Integer getBackoffSeconds() {
        return backoffSeconds;
    }

    private static Integer getRequestCode() {
        return requestCode;
    }

    private static float getAccuracy() {
        return accuracy;
    }

    private static Integer getHeartbeatInterval() {
        return heartbeatInterval;
    }

    private static boolean isInitialized() {
        return initialized;
    }

    private static boolean isDebugMode() {
        return debugMode;
    }

    private static boolean isMoving() {
        return moving;
    }

    private static boolean isWifiEnabled() {
        return wifiEnabled;
    }

    private static boolean isGeofenceEnabled() {
        return geofenceEnabled;
    }

    private static long getLastHeartbeat() {
        return lastHeartbeat;
    }

    private static float getMinDistance() {
        return minDistance;
    }

    private static String getAccountId() {
        return accountId;
    }

    private static float getSpeedFactor() {
        return speedFactor;
    }

    private static ArrayList<Integer> getActivityTypes() {
        return activityTypes;
    }

    private static boolean isRunning() {
        return running;
    }

    private static String getLicenseKey() {
        return licenseKey;
    }

    private static boolean isPinned() {
        return pinned;
    }

    private static void reset() {
    }

    private static JSONObject getOverrideJson() {
        return overrideJson;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    private static long getUptimeOffset() {
        return uptimeOffset;
    }

    /**
     * Compares ignoring case against a decoded constant; a null accountId throws
     * NullPointerException.
     */
    private static boolean isAccountIdEmpty() {
        return accountId.equalsIgnoreCase(Application.decode(""));
    }

    private static boolean isScheduled() {
        return scheduled;
    }

    /**
     * Dumps the stored settings as JSON indented by two spaces, between a header and a decoded
     * footer. A JSON error is printed, and the partial log is still written.
     */
    private static void logSettings() {
        StringBuffer log = new StringBuffer(4096);
        log.append(TSLog.header(Application.decode("")));
        try {
            // The 4096 initial capacity only sizes the buffer; longer output grows it.
            log.append(toJsonObject().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        log.append(Application.decode(""));
        TSLog.logger.info(log.toString());
    }

    private static boolean isBatteryOptimized() {
        return batteryOptimized;
    }


    /**
     * Writes every entry's default to its field and to preferences, in list order. Entries marked
     * preserveExisting are skipped when their key is already stored, which keeps values persisted
     * earlier.
     */
    private static void persistDefaults() {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0, size = settings.size(); i < size; i++) {
            Setting meta = settings.get(i);
            if (prefs.contains(meta.key) && meta.preserveExisting) continue;

            Object defaultValue = applyMethodValue(meta.defaultValue, meta);
            setFieldValue(defaultValue, meta);
            // The raw default is persisted, not the value returned by the setter.
            writePreference(meta.defaultValue, meta, editor);
        }
        editor.apply();
    }

    /**
     * Verifies the package when required; otherwise writes the default settings unless the app is debuggable
     * or every check has already passed.
     */
    private static void applyDefaults(Context context) {
        // When checkedNetwork is set, only the signature check runs, and no defaults are written
        // on this path.
        if (checkedNetwork) {
            verifySignature(context);
        } else if (!isDebuggable(context) && (!checked || !checkedBattery || !metaFound)) {
            persistDefaults();
        }
    }

    private static boolean isNetworkEnabled() {
        return networkEnabled;
    }

    private static void setInitialized(boolean value) {
        initialized = value;
    }

    private static void markChecked() {
        checked = true;
    }

    private static boolean isSensorEnabled() {
        return sensorEnabled;
    }

    private static boolean isMotionEnabled() {
        return motionEnabled;
    }

    private static boolean isProviderEnabled() {
        return providerEnabled;
    }

    private static boolean verifyPackage(Context context) {
        return verifySignature(context);
    }

    private static String getSessionToken() {
        return sessionToken;
    }

    /**
     * Maps status codes: -2, -1 and 0 become 100; 10 becomes 102; 100 becomes 104; 1000 and 3000
     * become 105. Any other code, such as 500, becomes 102. A null argument throws when the switch
     * unboxes it.
     */
    private static Integer toLocationStatus(Integer androidStatus) {
        Integer locationStatus;

        switch(androidStatus) {
            case -2:
            case -1:
            case 0:
                locationStatus = 100; break;
            case 10: locationStatus = 102; break;
            case 100: locationStatus = 104; break;
            case 1000:
            case 3000: locationStatus = 105; break;
            default: locationStatus = 102; break;
        }
        return locationStatus;
    }

    private static void setMinDistance(float value) {
        minDistance = value;
    }

    /**
     * Looks up a declared field named exactly like the Setting key and assigns the value. A
     * missing field or an access failure is logged, and the value is dropped from memory without
     * any exception.
     */
    private static void setFieldValue(Object value, Setting meta) {
        try {
            Field field = SettingsStore.class.getDeclaredField(meta.key);
            // The first argument is ignored for static fields. The value's runtime type must fit
            // the field's type, or set throws IllegalArgumentException, which is not caught here.
            field.set(field, value);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.decode("") + meta.key));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.decode("") + meta.key));
            e.printStackTrace();
        }
    }
    
    private static void setAccountId(String value) {
        accountId = value;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Application.decode(""), accountId);
        editor.apply();
    }

    private static void setPinned(boolean value) {
        pinned = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decode(""), value);
        editor.apply();
    }

    /**
     * Needs startOnBoot to be set, since a null would throw when unboxed, and is true only before
     * initialisation has been flagged.
     */
    private static boolean isReadyToStart() {
        return startOnBoot && !initialized;
    }
}
