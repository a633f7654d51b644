/*
 * Fetches a user's plan with a GET to plan/ followed by the user name, decodes its Plan string
 * with ByteUtils and passes the bytes to the callback, or calls onError when that field cannot be
 * read. A flag marks a fetch in progress while request runs.
 */
package com.solravex.tesalocklibrary;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import util.bytes.ByteUtils;

class PlanRequest extends ServiceTask {

    private PlanCallback callback;
    /**
     * The flag is static, so it is shared by every instance and reflects any fetch still running.
     */
    private static final AtomicBoolean inProgress = new AtomicBoolean(false);

    public static AtomicBoolean getInProgress() {
        return inProgress;
    }

    interface PlanCallback {
        void onPlanReceived(byte[] plan);

        void onError();
    }

    PlanRequest(Site site, String userName) {
        super("plan/"+userName, WebServiceTask.HttpMethod.GET, true);
    }

    @Override
    protected final JSONObject request(JSONObject... params) {
        inProgress.set(true);
        JSONObject response = super.request(params);

        boolean success = true;

        // WebServiceTask wraps an array reply under an empty key, so the first element is taken
        // out here. If that fails, for example on an empty array, the wrapper stays, Plan is
        // missing and onError fires.
        if (response.has("")) {
            try {
                response = response.getJSONArray("").getJSONObject(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {

            String encodedRawPlan = response.getString("Plan");

            byte[] rawPlan = ByteUtils.decode(encodedRawPlan);

            if (callback != null)
                callback.onPlanReceived(rawPlan);

        } catch (JSONException e) {
            e.printStackTrace();
            success = false;
        }

        if (!success) {
            if (callback != null)
                callback.onError();
        }

        inProgress.set(false);

        return response;
    }

    public void setCallback(PlanCallback callback) {
        this.callback = callback;
    }

    @Override
    protected JSONObject doInBackground(JSONObject... params) {
        return request(params);
    }
}
