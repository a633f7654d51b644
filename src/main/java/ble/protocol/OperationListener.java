package ble.protocol;

import errors.LockException;

/**
 * Hears the outcome of an opening flow.
 */
public interface OperationListener {

    /**
     * @param isCausedByHwIssue whether the failure came from the link rather than the lock's answer,
     *                          so that trying again may succeed
     */
    void onFailure(LockException error, boolean isCausedByHwIssue);

    void onSuccess(ResponseFrame response);
}
