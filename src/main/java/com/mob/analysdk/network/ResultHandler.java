package com.mob.analysdk.network;

import android.os.Handler;
import android.os.Message;

/**
 * Turns messages from ApiClient.sendResult into onResult or onError calls. An arg1 of 1 means
 * success and 0 means a failure carrying a Throwable, while any other value is ignored. An
 * exception thrown by onResult is logged and sent to onError.
 */
public class ResultHandler implements Handler.Callback {
	@Override
	public final boolean handleMessage(Message msg) {
		if (msg.arg1 == 1) {
			try {
				dispatchResult(msg.obj);
			} catch (Throwable t) {
				LogHolder.getLogger().w(t);
				dispatchError(t);
			}
		} else if (msg.arg1 == 0) {
			Throwable t = (Throwable) msg.obj;
			LogHolder.getLogger().w(t);
			dispatchError(t);
		}
		return false;
	}

	public void dispatchResult(Object result) {
		onResult(result);
	}

	protected void onResult(Object result) {
	}

	public void dispatchError(Throwable t) {
		onError(t);
	}

	protected void onError(Throwable t) {
	}
}
