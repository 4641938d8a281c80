/*
 * Stand-in for Google Play services (a device service): the result codes the stand-in
 * GooglePlayServicesUtil returns.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
