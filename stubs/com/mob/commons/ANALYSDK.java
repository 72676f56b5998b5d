// Stand-in for the outside library's product tag com.mob.commons.ANALYSDK, handed to
// DeviceAuthorizer.authorize.
package com.mob.commons;

public class ANALYSDK {
}
