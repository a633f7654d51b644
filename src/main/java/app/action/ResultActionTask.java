/*
 * Adds a typed result to ActionTask: after the run, computeResult supplies a value that goes to a
 * ResultCallback together with the Status. The constructors only forward to ActionTask.
 */
package app.action;

import android.app.Activity;
import android.content.Context;

public abstract class ResultActionTask extends ActionTask {

    public ResultCallback resultCallback;

    public ResultActionTask(Activity context) {
        super(context);
    }

    public ResultActionTask(Activity context, Long connectTimeout) {
        super(context, connectTimeout);
    }

    public ResultActionTask(Activity context, Long connectTimeout, Long disconnectTimeout) {
        super(context, connectTimeout, disconnectTimeout);
    }

    public ResultActionTask(Context context) {
        super(context);
    }

    public ResultActionTask(Context context, Long connectTimeout) {
        super(context, connectTimeout);
    }

    public ResultActionTask(Context context, Long connectTimeout, Long disconnectTimeout) {
        super(context, connectTimeout, disconnectTimeout);
    }

    public abstract Object computeResult();

    @Override
    public void onPostExecute(Status status) {
        // The superclass call comes first, so the CompletionListener hears the status before the
        // ResultCallback; computeResult is called for every final status, not only COMPLETED, and
        // only when a callback is set.
        super.onPostExecute(status);
        if (this.resultCallback != null) {
            this.resultCallback.onResult(status, computeResult());
        }
    }

    public void setResultCallback(@SuppressWarnings("rawtypes") ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    @SuppressWarnings("unused")
    public interface ResultCallback<T> {
        void onResult(ActionTask.Status status, T result);
    }
}
