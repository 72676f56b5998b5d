/*
 * Posts a user profile, unzipped, to the registry URL on its own thread, and reports success only
 * when the reply's code reads 200. Any other reply becomes a failure whose message is the reply
 * map as JSON, and exceptions from the request reach onFailure.
 */
package com.mob.analysdk.network;

import java.util.HashMap;

class IdentifyUserTask extends TaskThread {
    final ApiClient client;
    final String profile;
    final ResultHandler callback;

    IdentifyUserTask(ApiClient client, String name, final String profile,ResultHandler callback) {
        super(name);
        this.client = client;
        this.profile=profile;
        this.callback=callback;
    }

    @Override
    protected void runTask() {
        HashMap<String, Object> res = client.request(profile, client.registryUrl(),false);
        if (res != null && res.containsKey("code")) {
            String code = String.valueOf(res.get("code"));
            if ("200".equals(code)) {
                ApiClient.sendResult(1, null, callback);
                return;
            }
        }
        ApiClient.sendResult(0, new Throwable(client.json.fromHashMap(res)), callback);
    }

    @Override
    protected void onFailure(Throwable t) {
        ApiClient.sendResult(0, t, callback);
    }
}
