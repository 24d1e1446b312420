/*
 * Ties each background task to its own partial wake lock. startBackgroundTask acquires a lock and
 * files it under a new id, and stopBackgroundTask removes and releases the lock for that id. Both
 * methods are synchronized on the one shared instance, so the counter and the map change together.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.os.PowerManager;

import com.dorbefen.locationmanager.logger.TSLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the device awake, with a partial wake lock, while a background task runs.
 */
public class BackgroundTaskManager {
    private static final BackgroundTaskManager instance = new BackgroundTaskManager();

    private final Map<Integer, PowerManager.WakeLock> tasks = new HashMap<Integer, PowerManager.WakeLock>();
    private int lastTaskId = 0;

    public static BackgroundTaskManager getInstance() {
        return instance;
    }

    public synchronized int startBackgroundTask(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TSLog.TAG + ":task");
        wakeLock.acquire();
        // Pre-increment makes the first id 1 and each later id one higher, and a stopped id is
        // never handed out again.
        tasks.put(++lastTaskId, wakeLock);
        return lastTaskId;
    }

    public synchronized void stopBackgroundTask(Context context, int taskId) {
        PowerManager.WakeLock wakeLock = tasks.remove(taskId);
        // An id that was never issued, or one already stopped, has no entry, so it is only logged
        // and nothing is released.
        if (wakeLock == null) {
            TSLog.logger.warn(TSLog.warn("Unknown background task: " + taskId));
            return;
        }
        wakeLock.release();
    }
}
