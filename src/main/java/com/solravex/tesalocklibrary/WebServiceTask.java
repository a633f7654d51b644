/*
 * Sends one HTTP request with Basic authentication to baseUrl plus path and turns the reply into a
 * JSONObject. For POST, a single param is sent as its JSON text and several are sent as a JSON
 * array; GET sends no body. The reply body, taken from the error stream when one exists, is
 * parsed: an object is kept, an array is wrapped under an empty key, anything else gives an empty
 * object, and the HTTP status is added as responseCode. A URL, I/O or JSON failure gives an object
 * holding only responseCode 666.
 */
package com.solravex.tesalocklibrary;

import android.os.AsyncTask;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class WebServiceTask extends AsyncTask {

    enum HttpMethod {
        POST,
        GET
    }

    private final String baseUrl, path, authHeader;
    private final int timeoutMillis;
    private final HttpMethod method;

    /**
     * Defaults to POST; the credentials are email:pass encoded in Base64 without line breaks,
     * using the platform default charset for the bytes.
     */
    protected WebServiceTask(String baseUrl, String path, int timeout, String email, String pass) {
        this.baseUrl = baseUrl;
        this.path = path;
        this.timeoutMillis = timeout;
        String credentials = email + ":" + pass;
        this.authHeader = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        this.method = HttpMethod.POST;
    }

    protected WebServiceTask(String baseUrl, String path, int timeout, String email, String pass, HttpMethod method) {
        this.baseUrl = baseUrl;
        this.path = path;
        this.timeoutMillis = timeout;
        String credentials = email + ":" + pass;
        this.authHeader = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        this.method = method;
    }

    final protected JSONObject sendRequest(JSONObject... params) {
        URL url;
        HttpURLConnection conn;

        String urlText = baseUrl + path;

        try {
            url = new URL(urlText);
            conn = (HttpURLConnection) url.openConnection();

            if (method == HttpMethod.POST) {
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
            } else {
                conn.setRequestMethod("GET");
            }

            conn.setRequestProperty("Accept", "application/json");

            if (authHeader != null)
                conn.setRequestProperty ("Authorization", "Basic " + authHeader);

            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("charset", "utf-8");

            if (method == HttpMethod.POST) {
                String data = null;
                // With no params data stays null, so a POST sends no body; the connect timeout is
                // set only when a body is sent, so GET requests use the connection default.
                if (params.length == 1) {
                    data = params[0].toString();
                } else if (params.length > 1) {
                    JSONArray array = new JSONArray();
                    for (JSONObject object : params) {
                        array.put(object);
                    }
                    data = array.toString();
                }
                if (data != null) {
                    byte[] postData = data.getBytes(StandardCharsets.UTF_8);
                    int postDataLength = postData.length;
                    conn.setConnectTimeout(timeoutMillis);
                    conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                    conn.setUseCaches(false);
                    conn.setDoOutput(true);
                    // A write failure is only printed, and execution goes on to read the response,
                    // where an IOException leads to the 666 result.
                    try (DataOutputStream wr = new DataOutputStream(conn.getOutputStream())) {
                        wr.write(postData);
                        wr.flush();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
//          Send request

            int responseCode = conn.getResponseCode();

            // An error status supplies an error stream, so error bodies are read and parsed the
            // same way as success bodies.
            BufferedInputStream in = new BufferedInputStream(conn.getErrorStream() == null ? conn.getInputStream() : conn.getErrorStream());

            BufferedReader br = new BufferedReader(new InputStreamReader(in, "utf-8"));
            StringBuffer response = new StringBuffer();


            String responseLine;
            while ((responseLine = br.readLine()) != null) {
                response.append(responseLine);
            }

            String responseString = response.toString();

            FileLogger.log("WebService", path + "[" + responseCode + "]=>" + responseString);

            JSONTokener tokener = new JSONTokener(responseString);

            // The first value is examined only to pick its type; the whole string is then parsed
            // again. Example: a body of [{"Plan":"x"}] with status 200 becomes an object whose
            // empty key holds that array and whose responseCode is 200.
            Object value = tokener.nextValue();

            JSONObject result = null;
            if (value instanceof JSONObject) {
                result = new JSONObject(responseString);
            } else if (value instanceof JSONArray) {
                result = new JSONObject().put("", new JSONArray(responseString));
            }

            // A scalar reply, such as a number or a quoted string, ends up here as an empty
            // object.
            if (result == null)
                result = new JSONObject();

            // A responseCode field already in the reply object is overwritten by the HTTP status.
            result.put("responseCode", responseCode);

            return result;

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Failures return this fixed responseCode in place of an HTTP status; null is returned
            // only if building this object fails.
            JSONObject result = new JSONObject().put("responseCode", 666);
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    @SuppressWarnings("varargs")
    protected Object doInBackground(Object[] params) {
        return sendRequest((JSONObject[]) params);
    }
}
