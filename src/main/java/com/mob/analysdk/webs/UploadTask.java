package com.mob.analysdk.webs;

import android.content.Context;

import com.mob.analysdk.network.ApiClient;
import com.mob.analysdk.network.ResultHandler;
import com.mob.analysdk.storage.CachedEvent;

/**
 * The servlet of one upload: normal deletes the rows through the callback, circle sends the
 * request again for up to a minute from start, once leaves the rows for the next scan.
 */
public class UploadTask implements ServiceResultServlet {
    /**
     * Wall-clock millis, which callCircle compares against System.currentTimeMillis.
     */
    private final long start;
    private final String req;
    private final boolean isBatch;
    private final ApiClient httpClient;
    private final ResultHandler callback;

    public UploadTask(long start, String req, boolean isBatch, Context context, CachedEvent cache,
            ApiClient httpClient, ResultHandler callback) {
        this.start = start;
        this.req = req;
        this.isBatch = isBatch;
        this.httpClient = httpClient;
        this.callback = callback;
    }

    @Override
    public void callNormal() {
        // The callback gets null as its result.
        callback.dispatchResult(null);
    }

    @Override
    public void callCircle() {
        // The minute counts from start, not from the last try. A fault at start + 59 s is still
        // sent again; at start + 60 s nothing is sent and the rows stay.
        if (System.currentTimeMillis() - start < 60000) {
            // Passes itself so that the retry's error comes back to this same task and window.
            httpClient.uploadLog(req, isBatch, callback, this);
        }
    }

    @Override
    public void onceReturn() {
    }
}
