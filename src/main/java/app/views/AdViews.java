/*
 * Binds the banner ad view from a layout through a ViewFinder.
 */
package app.views;

import com.lorrilio.autosmsussdcall.R;
import com.google.android.gms.ads.AdView;

public class AdViews {
	public AdView adView;

	public AdViews(ViewFinder finder) {
		adView = (AdView) finder.findView(R.id.adView);
	}
}
