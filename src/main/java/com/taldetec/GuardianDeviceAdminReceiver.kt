package com.taldetec

import android.app.admin.DeviceAdminReceiver

// The device admin that always-on VPN, user restrictions and private DNS are set through.
class GuardianDeviceAdminReceiver : DeviceAdminReceiver()
