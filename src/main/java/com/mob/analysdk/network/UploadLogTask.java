/*
 * Uploads event data to the track URL on its own thread, and compress tells ApiClient to
 * Base64-decode the data before encrypting it. A reply whose code reads 200 is reported as
 * success. A reply with any other code first has its error text decoded and passed to the servlet
 * listener; it is then reported as a failure, as is a reply with no code.
 */
package com.mob.analysdk.network;

import com.mob.analysdk.webs.ErrorDecoder;
import com.mob.analysdk.webs.ServiceResultServlet;

import java.util.HashMap;

class UploadLogTask extends TaskThread {
    final ApiClient client;
    final String events;
    final boolean compress;
    final ResultHandler callback;
    final ServiceResultServlet resultServlet;

    UploadLogTask(ApiClient client, String name, final String events, boolean compress, ResultHandler callback,ServiceResultServlet serviceResultServlet) {
        super(name);
        this.client = client;
        this.events=events;
        this.compress=compress;
        this.callback=callback;
        resultServlet = serviceResultServlet;
    }

    @Override
    protected void runTask() {
        HashMap<String, Object> res = client.request(events, client.trackEventUrl(),compress);
        if (res != null && res.containsKey("code")) {
            String code = String.valueOf(res.get("code"));
            if ("200".equals(code)) {
                ApiClient.sendResult(1, null, callback);
                return;
            }else {
                // A non-String error value throws ClassCastException here, and TaskThread passes
                // it to onFailure.
                String errorMsg = (String) res.get("error");
                String errorCode = ErrorDecoder.parseCode(errorMsg);
                ErrorDecoder.getInstance().setListener(resultServlet).handle(errorCode);
            }
        }

        ApiClient.sendResult(0, new Throwable(client.json.fromHashMap(res)), callback);
    }

    @Override
    protected void onFailure(Throwable t) {
        ApiClient.sendResult(0, t, callback);
    }

}
