// Stand-in for Play Services GCM (com.google.android.gms.gcm.GoogleCloudMessaging). GCMHelper only
// checks that the class is present.
package com.google.android.gms.gcm;

/**
 * Empty in this stub; the Play Services class offers getInstance and register.
 */
public class GoogleCloudMessaging {
}
