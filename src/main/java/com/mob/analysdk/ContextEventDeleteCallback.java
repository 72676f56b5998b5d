/*
 * Does the same deletion of uploaded cached rows as CachedEventDeleteCallback but with a Context
 * passed in; EventManager makes one per cached group and passes it to UploadTask.
 */
package com.mob.analysdk;

import android.content.Context;

import com.mob.analysdk.storage.CachedEvent;
import com.mob.analysdk.storage.EventDatabase;
import com.mob.analysdk.network.ResultHandler;

class ContextEventDeleteCallback extends ResultHandler
{
    final Context context;
    final CachedEvent cache;
    final EventManager owner;

    ContextEventDeleteCallback(EventManager eventManager, Context context, CachedEvent cachedEvent)
    {
        owner = eventManager;
        this.context = context;
        cache = cachedEvent;
    }

    @Override
    protected void onResult(Object obj)
    {
        EventDatabase.deleteEvents(context, cache.ids);
    }
}
