// Stand-in for the youmi ad SDK's banner: an empty view where the ad would show. No network, no ads.
package net.youmi.android;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}
}
