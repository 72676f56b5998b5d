// Stand-in for the outside library's com.mob.tools.network.HttpResponseCallback.
package com.mob.tools.network;

public interface HttpResponseCallback {
    void onResponse(HttpConnection connection) throws Throwable;
}
