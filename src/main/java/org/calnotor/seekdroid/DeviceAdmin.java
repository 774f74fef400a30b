package org.calnotor.seekdroid;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device administrator, which lets CmdHandler lock and wipe the phone.
 */
public class DeviceAdmin extends DeviceAdminReceiver {
}
