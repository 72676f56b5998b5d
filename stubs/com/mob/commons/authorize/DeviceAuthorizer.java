// Plain stand-in for the outside device-authorization service: one random device id per process.
package com.mob.commons.authorize;

import com.mob.commons.ANALYSDK;

import java.util.UUID;

public class DeviceAuthorizer {
    private static final String DEVICE_ID = UUID.randomUUID().toString().replace("-", "");

    public static String authorize(ANALYSDK product) {
        return DEVICE_ID;
    }
}
