/*
 * Runs command batches through CommandTask and uses the TSConfig enabled flag as the sign that the
 * last command ran. Each batch ends with an empty-named entry, and a test passes only if the flag
 * goes from true to false.
 */
package com.dorbefen.locationmanager.command;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CommandTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void enqueueUntilStopped(String commands) throws Exception {
        TSConfig config = TSConfig.getInstance(context);
        // The flag is set true first, so a false read below can only come from the queued batch.
        config.setEnabled(true);
        CommandTask.enqueue(context, new JSONArray(commands));
        // Polls up to 100 × 50 ms, five seconds, and the assertion after the loop fails if the
        // flag is still on.
        for (int i = 0; i < 100 && config.getEnabled(); i++) {
            Thread.sleep(50);
        }
        assertFalse(config.getEnabled());
    }

    @Test
    public void queueGoesOnPastAnUnknownCommandAndAMalformedTupleToTheStop() throws Exception {
        enqueueUntilStopped("[[\"unknown\"], [], [\"\"]]");
    }

    @Test
    public void emptyBatchIsReportedAndDoesNotJamTheQueue() throws Exception {
        CommandTask.enqueue(context, new JSONArray());
        // The empty batch must leave an ERROR under TSLog.TAG, and the batch after it must still
        // reach its stop.
        assertTrue(ShadowLog.getLogsForTag(TSLog.TAG).stream().anyMatch(log -> log.type == Log.ERROR));
        enqueueUntilStopped("[\"\"]");
    }
}
