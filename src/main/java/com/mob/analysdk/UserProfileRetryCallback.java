/*
 * Handles the result of a profile upload: a result clears the pending user, and an error message
 * is parsed as JSON to decide what comes next. A status of 500 waits retryDelayMs, sends the
 * profile again with this same callback and passes the decoded error code to ErrorDecoder with a
 * RetryResultListener. Error codes 4109001 and 4109004 clear the pending user.
 */
package com.mob.analysdk;

import android.text.TextUtils;

import com.mob.analysdk.network.ResultHandler;
import com.mob.analysdk.webs.ErrorDecoder;
import com.mob.tools.utils.Hashon;

import java.util.HashMap;

class UserProfileRetryCallback extends ResultHandler
{
    final UserRecord user;
    final EventManager owner;

    UserProfileRetryCallback(EventManager eventManager, UserRecord userRecord)
    {
        owner = eventManager;
        user = userRecord;
    }

    @Override
    protected void onResult(Object obj)
    {
        owner.configStore.setPendingUser(null);
    }

    @Override
    protected void onError(Throwable throwable) {
        // The error message must be JSON; if it does not parse to a map, the error is ignored.
        HashMap<String, Object> res = new Hashon().fromJson(throwable.getMessage());
        if (res != null) {
            String status = String.valueOf(res.get("status"));
            String code = (String)res.get("error");
            String errorCode = ErrorDecoder.parseCode(code);
            if (!TextUtils.isEmpty(status)) {
                if(status.equals("500")){
                    long lastTime = System.currentTimeMillis();
                    while (true) {
                        if ((System.currentTimeMillis() - lastTime) >= EventManager.retryDelayMs) {
                            break;
                        }
                    }
                    // Resending with this callback means another 500 repeats the wait and the
                    // resend.
                    owner.httpClient.uploadUserProfile(user.toString(), this);
                    ErrorDecoder.getInstance().setListener(new RetryResultListener(this)).handle(errorCode);
                }

            }

            if (errorCode.equals("4109004") || errorCode.equals("4109001")) {
                owner.configStore.setPendingUser(null);
                return;
            }


        }


    }
}
