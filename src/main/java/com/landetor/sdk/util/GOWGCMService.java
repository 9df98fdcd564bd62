/*
 * IntentService that handles each intent on a worker thread. It reads the "androidID" extra and
 * builds a GCMHelper with it. If a token comes back, it passes the token to the LandeTor singleton
 * with type "gcm".
 */
package com.landetor.sdk.util;

import android.app.IntentService;
import android.content.Intent;

import com.landetor.sdk.LandeTor;
import com.landetor.sdk.L;

public class GOWGCMService extends IntentService {
    private static final String TAG = "GOW_PLUGIN_SERVICE";
    private static final String[] TOPICS = {"global"};



    public GOWGCMService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            L.i(TAG, "onHandleIntent");

            // Without the singleton there is nowhere to send a token, so no request is made.
            if (LandeTor.getInstance() != null) {

                String androidID = intent.getStringExtra("androidID");

                GCMHelper gcmHelper = new GCMHelper(androidID);


                if(gcmHelper.isGCMAvailable()) {
                    String token = gcmHelper.requestToken(this);

                    // A null token means GCM is unavailable or the request failed, so the stored
                    // token is left as it was.
                    if (token != null){
                        L.i(TAG,"New GCM token: " + token);
                        LandeTor.getInstance().updateToken(token,"gcm");
                    }
                }

            } else {
                L.e(TAG, "GOW not initialized");
            }
        }
        catch (Exception e) {
            L.e(TAG, "Failed to handle token intent");
            e.printStackTrace();
        }
    }
}
