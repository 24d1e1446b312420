package com.dorbefen.locationmanager.service;

/**
 * No activity recognition runs on this host: the last activity is always "unknown".
 */
public class ActivityRecognitionService {
    /**
     * Static and stateless, so callers need neither an instance nor a context.
     */
    public static String getLastActivity() {
        return "unknown";
    }
}
