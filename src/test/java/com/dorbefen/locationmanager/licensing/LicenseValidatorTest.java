/*
 * Checks the no-key case: isLicensed is false and the SettingsStore power-save flag reads false.
 * The error toast appears only after the main looper runs, so it is posted there rather than shown
 * inline.
 */
package com.dorbefen.locationmanager.licensing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dorbefen.locationmanager.config.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenseValidatorTest {
    @Test
    public void refusesWithoutAKeyAndShowsTheError() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(LicenseValidator.isLicensed(context));
        assertFalse(SettingsStore.isPowerSaveIgnored(context));
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }
}
