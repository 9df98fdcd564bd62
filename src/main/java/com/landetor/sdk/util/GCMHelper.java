/*
 * Finds the Google Play Services GCM classes by reflection and uses them to fetch a GCM token. The
 * constructor stores the androidID once, looks up both classes and logs whether a token can be
 * requested. isGCMAvailable repeats those checks, and requestToken runs the reflective calls only
 * when it returns true. The class compiles and runs without Play Services, and the token stays
 * null on any failure.
 */
package com.landetor.sdk.util;

import android.content.Context;
import android.os.Bundle;

import com.landetor.sdk.L;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class GCMHelper {
    private static final String REF_FULL_CLASS_GoogleCloudMessaging = "com.google.android.gms.gcm.GoogleCloudMessaging";
    private static final String REF_FULL_CLASS_InstanceID = "com.google.android.gms.iid.InstanceID";

    /**
     * Null when the class is absent; the constructor sets it and isGCMAvailable reads it.
     */
    Class<?> CloudMessaging = null;
    Class<?> InstanceID = null;

    private static final String INSTANCE_ID_SCOPE = "GCM";

    String androidID = null;

    private static final String TAG = "GCMHelper";

    public GCMHelper(String androidID) {
        try {
            this.androidID = androidID;

            try {
                // If this lookup throws, the next line is skipped and InstanceID stays null even
                // if that class exists. The exception is only printed, so the object is still
                // built.
                CloudMessaging = Class.forName(REF_FULL_CLASS_GoogleCloudMessaging);
                InstanceID = Class.forName(REF_FULL_CLASS_InstanceID);
            }catch (Exception e) {
                e.printStackTrace();
            }

            // The checks run in this order, so only the first missing piece is logged.
            if (CloudMessaging == null) {
                L.w(TAG, "GCM cannot be requested. Class " + REF_FULL_CLASS_GoogleCloudMessaging + " not found");
            } else if (InstanceID == null) {
                L.w(TAG, "GCM cannot be requested. Class " + REF_FULL_CLASS_InstanceID + " not found");
            } else if (this.androidID == null || this.androidID.isEmpty()) {
                L.w(TAG, "GCM cannot be requested. Android campaign not set.");
            } else {
                L.i(TAG, "GCM can be requested.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isGCMAvailable(){
        // Uses the constructor's conditions: true only when both classes were found and androidID
        // is non-null and non-empty.
        return !(androidID == null || androidID.isEmpty() || CloudMessaging == null || InstanceID == null);

    }

    /**
     * Returns null when GCM is unavailable or any reflective step fails, so callers must check for
     * null.
     */
    public String requestToken(Context context) {
        String GCMToken = null;

        try {

            if (isGCMAvailable()){
                Class <?> partypes[] = new Class <?> [1];
                partypes[0] = Context.class;
                Object IID = null;
                try {
                    // Reflection keeps Play Services an optional dependency
                    Method ID_Method = InstanceID.getMethod("getInstance",partypes);
                    // getInstance is static, so invoke gets a null target; IID is the InstanceID
                    // object used for getToken.
                    IID = ID_Method.invoke(null, context);
                    Class<?> partypes2[] = new Class <?> [3];
                    partypes2[0] = String.class;
                    partypes2[1] = String.class;
                    partypes2[2] = Bundle.class;
                    Method GTM_Method = InstanceID.getMethod("getToken", partypes2);
                    // The androidID is the first argument, "GCM" is the scope, and the extras
                    // Bundle is null.
                    GCMToken = (String) GTM_Method.invoke(IID, androidID,INSTANCE_ID_SCOPE,null);
                } catch (NoSuchMethodException e) {
                    L.e(TAG, "Error while getting GCM token (NoSuchMethodException)");
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    L.e(TAG, "[2] Error while getting GCM token (IllegalAccessException)");
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    L.e(TAG, "[3] Error while getting GCM token (InvocationTargetException)");
                    e.printStackTrace();
                } catch (Exception e) {
                    L.e(TAG, "[4] Error while getting GCM token (Exception)");
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return GCMToken;
    }
}
