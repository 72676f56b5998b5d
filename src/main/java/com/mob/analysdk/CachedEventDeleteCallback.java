/*
 * Upload result handler that, when onResult is called, deletes the cached event rows whose ids
 * were sent, using the Context held by its EventManager.
 */
package com.mob.analysdk;

import com.mob.analysdk.storage.CachedEvent;
import com.mob.analysdk.storage.EventDatabase;
import com.mob.analysdk.network.ResultHandler;

class CachedEventDeleteCallback extends ResultHandler
{
    final CachedEvent cache;
    final EventManager owner;

    CachedEventDeleteCallback(EventManager eventManager, CachedEvent cachedEvent)
    {
        owner = eventManager;
        cache = cachedEvent;
    }

    @Override
    protected void onResult(Object obj)
    {
        EventDatabase.deleteEvents(owner.context, cache.ids);
    }
}
