// Stand-in for the youmi ad SDK, which no registry serves: it takes the app's keys and does nothing.
// No network, no ads.
package net.youmi.android;

import android.content.Context;

public class AdManager {
	public static void init(Context context, String appId, String appSecret, int intervalSeconds,
			boolean testMode) {
	}
}
