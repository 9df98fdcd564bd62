// Stand-in for Play Services GCM (com.google.android.gms.iid.InstanceID), which GCMHelper calls by
// reflection: the token is made from the app's package, the sender ID and the scope.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

public class InstanceID {
    private final String packageName;

    private InstanceID(Context context) {
        packageName = context.getPackageName();
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * Built locally here and never throws, unlike Play Services, which fetches the token and can
     * throw IOException.
     */
    public String getToken(String authorizedEntity, String scope, Bundle options) {
        return scope + ":" + authorizedEntity + ":" + packageName;
    }
}
