/*
 * Checks the log store through uploads to an HttpReceiver. Lines are kept only up to the set
 * level, an upload sends the stored text and reports success, and destroyLog empties the store. A
 * non-2xx answer comes back through onFailure, and every callback result lands in one queue.
 */
package com.dorbefen.locationmanager.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorbefen.locationmanager.HttpReceiver;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TSLogTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
    /**
     * On failure the message itself is queued, so a test can look inside it.
     */
    private final TSCallback callback = new TSCallback() {
        @Override public void onSuccess() { results.add("success"); }
        @Override public void onFailure(String error) { results.add(error); }
    };

    private String upload(HttpReceiver receiver) throws Exception {
        TSLog.uploadLog(context, receiver.url, SQLQuery.create(), callback);
        // Waits at most five seconds and yields null if no callback ran.
        return results.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void storesUpToTheLevelUploadsAndDestroysTheLog() throws Exception {
        // Called before any line is logged, and its return value is not kept.
        LocationDAO.getInstance(context);
        try (HttpReceiver receiver = new HttpReceiver(200)) {
            // At level 1 the error line is kept and the info line is not. Level 5 is restored
            // before the upload and again in finally, so the lower level does not carry into later
            // tests.
            TSLog.setLogLevel(1);
            TSLog.logger.info("above the level");
            TSLog.logger.error("at the level");
            TSLog.setLogLevel(5);
            assertEquals("success", upload(receiver));
            String log = receiver.bodies.take();
            assertTrue(log.contains("at the level"));
            assertFalse(log.contains("above the level"));

            BackgroundGeolocation.getInstance(context).destroyLog(callback);
            assertEquals("success", results.take());
            assertEquals("success", upload(receiver));
            // After destroyLog, the next upload sends an empty body and still reports success.
            assertEquals("", receiver.bodies.take());
        } finally {
            TSLog.setLogLevel(5);
        }
    }

    @Test
    public void uploadFailsOnANon2xxAnswer() throws Exception {
        try (HttpReceiver receiver = new HttpReceiver(500)) {
            assertTrue(upload(receiver).contains("500"));
        }
    }
}
