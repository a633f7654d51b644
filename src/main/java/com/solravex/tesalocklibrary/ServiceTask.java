package com.solravex.tesalocklibrary;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Provides access to a remote web service.
 * The response is parsed as a JSON object and returned to the caller.</p>
 */
abstract class ServiceTask extends AsyncTask<JSONObject, Void, JSONObject>
{
    private final WebServiceTask client;
    private static final int CONNECTION_TIMEOUT = 20000;

    // Credentials
    private static final String USER = "api-user";
    private static final String PASSWORD = "<PASSWORD>";

    /**
     * Construct a new {@link ServiceTask}
     * @param servicePath Path specific to the service, such as "user/list"
     */
    ServiceTask(String servicePath)
    {
        // Every service path is resolved under "api/ws/" of the configured base URL, and each
        // connection attempt has a 20000 ms timeout.
        client = new WebServiceTask(TESALock.getBaseUrl() + "api/ws/", servicePath, CONNECTION_TIMEOUT, USER, PASSWORD);
    }

    /**
     * Construct a new {@link ServiceTask}
     * @param path Path specific to the service, such as "user/list"
     * @param method HTTP method to use
     */
    ServiceTask(String path, WebServiceTask.HttpMethod method)
    {
        client = new WebServiceTask(TESALock.getBaseUrl() + "api/ws/", path, CONNECTION_TIMEOUT, USER, PASSWORD, method);
    }

    /**
     * Construct a new {@link ServiceTask}
     * @param path Path specific to the service, such as "user/list"
     * @param method HTTP method to use
     * @param v3 Whether the path is appended directly to the base URL
     */
    ServiceTask(String path, WebServiceTask.HttpMethod method, boolean v3)
    {
        // When v3 is true the path is appended straight to the base URL, without the "api/ws/"
        // prefix used by the other constructors.
        if (v3)
            client = new WebServiceTask(TESALock.getBaseUrl(), path, CONNECTION_TIMEOUT, USER, PASSWORD, method);
        else
            client = new WebServiceTask(TESALock.getBaseUrl() + "api/ws/", path, CONNECTION_TIMEOUT, USER, PASSWORD, method);
    }

    protected JSONObject request(JSONObject... params)
    {
        // Send request to server
        return client.sendRequest(params);
    }

    protected boolean isSuccess(JSONObject json)
    {
        try {
            // Success needs responseCode 200 and a "result" field whose text is not
            // "RESULT_ERROR". A missing or non-integer responseCode throws, which is reported as
            // failure.
            return json.getInt("responseCode") == 200 && json.has("result") && !json.getString("result").equals("RESULT_ERROR");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected JSONObject doInBackground(JSONObject... objects)
    {
        // The elements are passed on unchanged as the request parameters.
        return request(objects);
    }
}
