package com.dorbefen.locationmanager.b;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class a {
    // Map of event id -> plugin class name
    private static final Map<Integer, String> d = new HashMap<>();
    // The event id handled by this class
    public static final int c = 1;
    static {
        d.put(c, Application.dEtApfEGz(""));
    }
    private static final String e = Application.dEtApfEGz("");
    private static final String f = Application.dEtApfEGz("");
    private static final String g = Application.dEtApfEGz("");

    private static a h;
    // Cached result of the permission check; once true it is not checked again.
    private Boolean a = false;

    private Boolean b = null;

    // Last package name parts for which the check is retried without that part.
    private static final List<String> i = Arrays.asList(
        Application.dEtApfEGz(""),
        Application.dEtApfEGz(""),
        Application.dEtApfEGz(""),
        Application.dEtApfEGz(""),
        Application.dEtApfEGz(""),
        Application.dEtApfEGz(""),
        Application.dEtApfEGz("")
    );

    public static a a() {
        if (h == null) {
            h = b();
        }
        return h;
    }
    private String a(Context context, String key) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai =
                    pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            if (ai.metaData == null) {
                return null;
            }
            String apiKey = ai.metaData.getString(key);
            if (apiKey == null) {
                return null;
            }
            return apiKey;
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore.
        }
        return null;
    }

    private static String a(List<String> listToJoin, String delim) {
        StringBuilder builder = new StringBuilder();
        boolean beforeFirstItem = true;
        for (String part : listToJoin) {
            if (beforeFirstItem) {
                beforeFirstItem = false;
            } else {
                builder.append(delim);
            }
            builder.append(part);
        }
        return builder.toString();
    }
    private void a(String message, String packageName) {
        TSLog.logger.error(
            TSLog.error(
                message + Application.dEtApfEGz("") + packageName
            )
        );
    }
    /**
     * Checks the hex digest of the key and package name against the expected value.
     */
    private boolean a(String packageName, String key, String metaDataString) {
        MessageDigest digester;
        try {
            digester = MessageDigest.getInstance(Application.dEtApfEGz(""));
        } catch (Exception ex) {
            a(Application.dEtApfEGz("") + key, packageName);
            return false;
        }
        try {
            String fullHashKeyString = key + Application.dEtApfEGz("") + packageName +
                Application.dEtApfEGz("") + Application.dEtApfEGz("");
            byte[] data = digester.digest(fullHashKeyString.getBytes(Application.dEtApfEGz("")));

            String expectedDigest = String.format(
                Application.dEtApfEGz("") + (2 * data.length) + Application.dEtApfEGz(""), new BigInteger(1, data)
            );

            if (expectedDigest.equalsIgnoreCase(metaDataString)) {
                return true;
            }
        } catch (Exception ex) {
            TSLog.logger.error(TSLog.error(Application.dEtApfEGz("")));
        }
        return false;
    }
    // Synchronize access to the instance.
    private static synchronized a b() {
        if (h == null) {
            h = new a();
        }
        return h;
    }

    /**
     * Reflectively obtains a plugin instance through its static method taking a Context,
     * then calls a no-argument method on that instance.
     * Any and all exceptions are swallowed and logged.
     *
     * @param   context The context passed to the static method
     * @param   pluginName  The fully-qualified name of the plugin class.
     */
    private void b(Context context, String pluginName) {
        Method noArgMethod;
        Method factoryMethod;
        Object instance;

        try {
            Class<?> classObject = Class.forName(pluginName);

            // Look up the static method that takes a Context and returns the instance
            factoryMethod = classObject.getMethod(Application.dEtApfEGz(""), Context.class);
            // Look up the no-argument method, then invoke both
            noArgMethod = classObject.getMethod(Application.dEtApfEGz(""));
            instance = factoryMethod.invoke(classObject, context);
            noArgMethod.invoke(instance);

        } catch (ClassNotFoundException cnfe) {
            Log.e(Application.dEtApfEGz(""), cnfe.toString());
        } catch (NoSuchMethodException nsme) {
            Log.e(Application.dEtApfEGz(""), nsme.toString());
        } catch (IllegalAccessException iae) {
            Log.e(Application.dEtApfEGz(""), iae.toString());
        } catch (InvocationTargetException ite) {
            Log.e(Application.dEtApfEGz(""), ite.toString());
        } catch (Exception ex) {
            Log.e(Application.dEtApfEGz(""), ex.toString());
        }
    }

    public void a(Context ctx, int event) {
        switch (event) {
            case c:
                TSConfig.getInstance(ctx).setPluginForEvent(c, Application.dEtApfEGz(""));
                a(ctx);
                break;
        }
    }

    /**
     * Reads the int value of each key of the object as an event id and invokes the plugin class registered for it.
     * @param   ctx The context within which to run
     * @param   obj Object whose values are event ids
     */
    public void a(Context ctx, JSONObject obj) {
        Iterator<String> iter = obj.keys();

        while(iter.hasNext()) {
            String key = iter.next();
            try {
                b(ctx, d.get(obj.getInt(key)));
            } catch (JSONException jse) {
                // Something went wrong!
                TSLog.logger.debug(jse.getMessage(), jse);
                jse.printStackTrace();
            }
        }
    }
    private boolean b(Context context) {
        if (b != null) {
            return b;
        }
        final String myPackageName = context.getPackageName();
        try {
            Field flagField = ApplicationInfo.class.getDeclaredField(Application.dEtApfEGz(""));
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(myPackageName, 0);
            int flagMask = flagField.getInt(flagField);
            b = (ai.flags & flagMask) != 0;
        } catch (NoSuchFieldException errFld) {
            TSLog.logger.error(TSLog.error(errFld.getMessage()));
            b = false;
        } catch (IllegalAccessException errFla) {
            TSLog.logger.error(TSLog.error(errFla.getMessage()));
            b = false;
        } catch (PackageManager.NameNotFoundException errNNF) {
            b = false;
        }
        return b;
    }
    /**
     * Check to see if this package name has permission to run.
     */
    private boolean c(Context context, String whichHash) {
        String packageName = context.getPackageName();
        final String metaDataString = a(context, whichHash);
        if (metaDataString == null) {
            a(Application.dEtApfEGz("") + whichHash, Application.dEtApfEGz("") + whichHash + Application.dEtApfEGz(""));
            return false;
        }

        try {
            if (a(packageName, whichHash, metaDataString)) {
                return true;
            }

            final String[] packageParts = packageName.split(Application.dEtApfEGz(""));
            final String lastPart = packageParts[packageParts.length - 1];

            if (i.contains(lastPart)) {
                final List<String> packagePartList = Arrays.asList(packageParts);
                final List<String> initialParts = packagePartList.subList(0, packagePartList.size() - 1);
                packageName = a(initialParts, Application.dEtApfEGz(""));
                if (a(packageName, whichHash, metaDataString)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            TSLog.logger.error(TSLog.error(Application.dEtApfEGz("")));
        }
        a(Application.dEtApfEGz("") + whichHash, packageName);
        return false;
    }

    /**
     * Check to see if this package name has permission to start.
     */
    public boolean a(Context context) {
        if (a) {
            return a;
        }
        TSConfig config = TSConfig.getInstance(context);
        int plugin = config.getPluginForEvent(Application.dEtApfEGz(""));
        if (plugin > 0) {
            String plg = null;
            switch(plugin) {
                case c:
                    plg = Application.dEtApfEGz("");
                    break;
            }
            if (plg != null) {
                a = c(context, plg);
            }
        }

        if (!a) {
            // A debuggable build is always granted.
            if (b(context)) {
                a = true;
            }
        }

        return a;
    }
}
