/*
 * Stand-in for the push service that hands the phone a registration id (the real service is not
 * rebuilt here): every call hands out a fresh id.
 */
package org.calnotor.seekdroid.stubs;

import android.content.Context;

import java.util.UUID;

public final class PushRegistration {

    private PushRegistration() {
    }

    public static String register(Context context) {
        return "reg-" + UUID.randomUUID();
    }
}
