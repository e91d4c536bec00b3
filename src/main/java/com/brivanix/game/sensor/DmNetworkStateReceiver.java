/*
 * Starts the shared job queue's worker when a received broadcast finds the network available, and
 * otherwise does nothing.
 */
package com.brivanix.game.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivanix.game.backend.JobQueue;
import com.brivanix.game.util.NetUtils;

public class DmNetworkStateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (NetUtils.isNetworkAvailable(context)) {
			JobQueue.getInstance().startWorker();
		}
	}
}
