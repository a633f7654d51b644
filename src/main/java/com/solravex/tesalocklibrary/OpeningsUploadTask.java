/*
 * Uploads stored opening reports to the server in one POST. uploadPendingOpenings reads all stored
 * reports, builds a task over them and deletes those same reports only when the listener hears of
 * success; a failure leaves them stored for a later call. doInBackground turns each report into
 * JSON, passes the array to the superclass request, then tells the listener the outcome.
 */
package com.solravex.tesalocklibrary;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class OpeningsUploadTask extends ServiceTask {
  private final ArrayList<OpeningReport> openings;

  OpeningsUploadTask(ArrayList<OpeningReport> openings) {
    // More than one report selects the multiple path, e.g. 3 reports post to
    // "openings?multiple=true", while 1 posts to "openings".
    super(openings.size() <= 1 ? "openings" : "openings?multiple=true", WebServiceTask.HttpMethod.POST, true);
    this.openings = openings;
  }

  static void uploadPendingOpenings(final Context context) {
    final ArrayList<OpeningReport> reports = LockDatabaseHelper.getAllReports(context);
    if (reports.size() > 0) {

      OpeningsUploadTask task = new OpeningsUploadTask(reports);
      task.setUploadListener(new UploadListener() {
        @Override
        public void onUploadFailed() {

        }

        @Override
        public void onUploaded() {
          // Deletes only the reports read above, so reports stored after that read stay for the
          // next upload.
          LockDatabaseHelper.deleteReports(context, reports);
        }
      });
      task.execute();
    }
  }

  interface UploadListener {
    void onUploaded();
    void onUploadFailed();
  }

  private UploadListener listener;

  @Override
  protected final JSONObject doInBackground(JSONObject... params) {
    final JSONObject[] jsons = new JSONObject[openings.size()];
    for (int i = 0; i < openings.size(); i++) {
      jsons[i] = openings.get(i).toJson();
    }
    JSONObject jsonObject = super.doInBackground(jsons);
    boolean isSuccess = false;
    if (jsonObject.has("responseCode")) {
      try {
        // Only 201 counts as success; a missing or non-integer responseCode is reported as a
        // failure.
        isSuccess = jsonObject.getInt("responseCode") == 201;
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    // The listener is called inside doInBackground, before the response is returned.
    if (listener != null) {
      if (isSuccess) {
        listener.onUploaded();
      } else {
        listener.onUploadFailed();
      }
    }
    return jsonObject;
  }

  public void setUploadListener(UploadListener listener) {
    this.listener = listener;
  }
}
