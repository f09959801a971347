/*
 * Binds the linear layout found under the layoutMakro id through the given finder.
 */
package app.views;

import android.widget.LinearLayout;

import com.lorrilio.autosmsussdcall.R;

public class MakroViews {
	public LinearLayout makroLayout;

	public MakroViews(ViewFinder finder) {
		makroLayout = (LinearLayout) finder.findView(R.id.layoutMakro);
	}
}
