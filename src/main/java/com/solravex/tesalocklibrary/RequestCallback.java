package com.solravex.tesalocklibrary;

import app.action.ActionTask;
import app.action.ResultActionTask;

/**
 * A callback specific to this library with convenient access to the response type and code.
 */
public abstract class RequestCallback implements ResultActionTask.ResultCallback<DoorMessage> {

    @Override
    public final void onResult(ActionTask.Status status, DoorMessage message) {
        onResponse(status, message.getType(), message.getCode());
    }

    public abstract void onResponse(ActionTask.Status status, RequestContext.DoorState type, DoorMessage.ResponseCode code);

}
