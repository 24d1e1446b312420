package com.dorbefen.locationmanager.config;

/**
 * The meta data of one setting of SettingsStore.
 */
public class Setting {
    /** 0 String, 1 Integer, 2 Float, 3 Boolean, 4 Long, 5 JSONObject, 6 JSONArray */
    public int type;
    public String key;
    /**
     * Object-typed so that one class covers every type listed above.
     */
    public Object defaultValue;
    public String setterName;
    public Object minValue;
    public boolean readOnly;
    public boolean preserveExisting;
}
