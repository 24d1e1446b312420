/*
 * Checks what calls in this package leave behind. With no licence key, TSConfig records the plugin
 * value for the empty event name and the one-argument call refuses. When the plugin class cannot
 * be found, an error is logged.
 */
package com.dorbefen.locationmanager.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PluginPermissionTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void recordsThePluginForItsEventAndRefusesWithoutAKey() {
        a.a().a(context, a.c);
        assertEquals(a.c, TSConfig.getInstance(context).getPluginForEvent(""));
        assertFalse(a.a().a(context));
    }

    @Test
    public void aPluginClassThatIsNotFoundIsLogged() throws Exception {
        a.a().a(context, new JSONObject().put("event", a.c));
        // ShadowLog gathers android.util.Log output under Robolectric, so the check looks for an
        // ERROR entry naming ClassNotFoundException.
        assertTrue(ShadowLog.getLogs().stream()
                .anyMatch(log -> log.type == Log.ERROR && log.msg.contains("ClassNotFoundException")));
    }
}
