/*
 * Result handler for the last profile retry; on a result it only clears the pending user in
 * LocalStore.
 */
package com.mob.analysdk;

import com.mob.analysdk.network.ResultHandler;

class UploadCompleteCallback extends ResultHandler
{
    final EventManager owner;

    UploadCompleteCallback(EventManager eventManager)
    {
        owner = eventManager;
    }

    @Override
    protected void onResult(Object obj)
    {
        owner.configStore.setPendingUser(null);
    }
}
