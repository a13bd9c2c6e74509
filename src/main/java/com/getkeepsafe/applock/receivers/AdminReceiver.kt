package com.getkeepsafe.applock.receivers

import android.app.admin.DeviceAdminReceiver

/**
 * Device admin receiver.
 */
class AdminReceiver : DeviceAdminReceiver()
