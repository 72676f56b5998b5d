/*
 * Listener given to ErrorDecoder after a profile retry: callNormal clears the pending user,
 * callCircle sends the profile again after the retry delay, and onceReturn does nothing.
 */
package com.mob.analysdk;

import com.mob.analysdk.webs.ServiceResultServlet;

class RetryResultListener
        implements ServiceResultServlet
{
    final UserProfileRetryCallback retry;
    RetryResultListener(UserProfileRetryCallback retry)
    {
        this.retry = retry;
    }

    @Override
    public void callNormal()
    {
        retry.owner.configStore.setPendingUser(null);
    }

    @Override
    public void callCircle()
    {
        retry.owner.retryUserProfile(retry.user);
    }

    @Override
    public void onceReturn()
    {
    }
}
