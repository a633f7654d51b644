/*
 * Registers this device for an email and confirmation code: builds a JSON body with the device id,
 * fixed deviceType and app_id values and a nested fkUser object, sends it through the inherited
 * request, and on success saves the email as the session and the chosen environment through
 * PreferencesStore.
 */
package com.solravex.tesalocklibrary;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

class DeviceRegistrationRequest extends ServiceTask {

    private final String email, confirmationCode, deviceId;
    private final Context context;
    private final ServerEnvironment environment;

    DeviceRegistrationRequest(Context context, String email, String confirmationCode, String deviceId, ServerEnvironment environment) {
        super("device");
        this.context = context;
        this.email = email;
        this.confirmationCode = confirmationCode;
        this.deviceId = deviceId;
        this.environment = environment;
    }

    @Override
    protected JSONObject request(JSONObject... params) {

        JSONObject request = new JSONObject();

        // A JSONException is only printed, so the body is still sent with whatever fields were put
        // before it.
        try {
            request.put("deviceId", deviceId);
            request.put("deviceType", 0);
            request.put("app_id", 2);
            JSONObject credentials = new JSONObject();
            credentials.put("email", email);
            credentials.put("confirmationCode", confirmationCode);
            request.put("fkUser", credentials);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject response = super.request(request);

        if (isSuccess(response)) {
            PreferencesStore.saveSession(context, email);
            PreferencesStore.saveEnvironment(context, environment);
        }

        return response;
    }

    @Override
    protected JSONObject doInBackground(JSONObject... params) {
        return request(params);
    }
}
