/*
 * Holds a context, a code and a message, and when run shows them as one long toast reading code,
 * colon, message. Being a Runnable, it can be handed to a Handler to run later.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a licence error to the user.
 */
public class LicenseErrorReporter implements Runnable {
    private final Context context;
    private final String errCode;
    private final String errMessage;

    public LicenseErrorReporter(Context context, String errCode, String errMessage) {
        this.context = context;
        this.errCode = errCode;
        this.errMessage = errMessage;
    }

    @Override
    public void run() {
        Toast.makeText(context, errCode + ": " + errMessage, Toast.LENGTH_LONG).show();
    }
}
