/*
 * Sends the given email and the device's language code to the user endpoint as a JSON body;
 * request builds that body, and doInBackground runs it through request.
 */
package com.solravex.tesalocklibrary;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class UserRequest extends ServiceTask {

    private final String email;

    UserRequest(String email) {
        super("user?app_id=2");

        this.email = email;
    }

    @Override
    protected JSONObject request(JSONObject... params) {
        JSONObject json = new JSONObject();

        try {
            json.put("email", email);
            // Locale.getLanguage gives the language code alone, for example "en" for English in
            // any region.
            json.put("languaje", Locale.getDefault().getLanguage());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return super.request(json);
    }

    @Override
    protected JSONObject doInBackground(JSONObject... params) {
        return request(params);
    }
}
