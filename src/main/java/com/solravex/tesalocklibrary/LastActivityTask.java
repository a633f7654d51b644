package com.solravex.tesalocklibrary;

import android.content.Context;

/**
 * Requests the last activity of the current session's user.
 */
class LastActivityTask extends ServiceTask
{

    LastActivityTask(Context context)
    {
        // The stored session becomes the last path segment, and the request is sent with GET.
        super("user/lastActivity/" + PreferencesStore.getSession(context), WebServiceTask.HttpMethod.GET);
    }

}
