/*
 * Stand-in for androidx.localbroadcastmanager: broadcasts within the app, delivered on the main
 * thread to the receivers whose filter takes the action.
 */
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.util.ArrayList;

public final class LocalBroadcastManager {

	public static LocalBroadcastManager instance;

	public final Context context;
	public final ArrayList<Pair<BroadcastReceiver, IntentFilter>> receivers = new ArrayList<Pair<BroadcastReceiver, IntentFilter>>();
	public final Handler handler = new Handler(Looper.getMainLooper());

	public LocalBroadcastManager(Context context) {
		this.context = context;
	}

	public static synchronized LocalBroadcastManager getInstance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new LocalBroadcastManager(context.getApplicationContext());
		}
		return instance;
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		receivers.add(Pair.create(receiver, filter));
	}

	public void sendBroadcast(final Intent intent) {
		for (final Pair<BroadcastReceiver, IntentFilter> pair : receivers) {
			if (pair.second.matchAction(intent.getAction())) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						pair.first.onReceive(context, intent);
					}
				});
			}
		}
	}
}
