/*
 * Receives GCM callbacks and turns them into app actions. On registration it reports the install
 * once, through Helper.sendPostRequest, and stores the registration id. On a message it parses the
 * JSON payload and hands the title, text and id to Helper, which posts a notification. The install
 * flag, referrer and registration id are all kept in Helper's shared preferences.
 */
package com.talbevan.mobitva.unity;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.talbevan.unity3d.Helper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final String LOG_TAG = GCMIntentService.class.getSimpleName();
    private static final String INSTALL_REG_URL = "http://s0.retention-host.example:8000/retention";

    public GCMIntentService() {
        // The base class gets the same sender id constant that Helper.registerGCM uses to
        // register.
        super(SENDER_ID);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        // The install flag is set only when the POST returns a non-null body, so a failed report
        // is tried again at the next registration. The registration id is stored either way.
        if (!Helper.readInstall(context)) {
            String uid = Helper.uniqueId(context);
            String referrer = Helper.readReferrer(context);
            if (sendInstallRegistrationCommand(registrationId, uid, referrer) != null) {
                Helper.saveInstall(context);
            }
        }
        Helper.saveGCMRegId(context, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
       
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        String payload = intent.getStringExtra("payload");
        String title = null;
        String message = null;
        long notificationId = 0; 
        try {
            JSONObject json = new JSONObject(payload);
            // A missing title gives null, a missing message gives an empty string, and a missing
            // id gives 0.
            title = json.optString("title", null);
            message = json.optString("message");
            notificationId = json.optLong("notificationId", 0);
        } catch (JSONException | NullPointerException jsonex) {
            Log.e("Error", "Parsing JSON", jsonex);
            return;
        }
        Helper.addMessagesNofication(context, title, message, (int) notificationId);
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.d(LOG_TAG, "ErrorId: " + errorId);
    }
    
    private String sendInstallRegistrationCommand(String registrationId, String uid, String referrer) {
        Map<String, String> paramMap = new HashMap<String, String>(3);
        paramMap.put("registrationId", registrationId);
        paramMap.put("uid", uid);
        paramMap.put("referrer", referrer);
        return Helper.sendPostRequest(INSTALL_REG_URL, paramMap);
    }
}
