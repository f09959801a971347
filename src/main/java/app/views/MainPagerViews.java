/*
 * Collects the main screen's app bar, toolbar, pager, tab layout and four tab items in one lookup
 * pass, so a caller holds them together for wiring.
 */
package app.views;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabItem;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.lorrilio.autosmsussdcall.R;

public class MainPagerViews {
	public AppBarLayout appBar;
	public ViewPager pager;
	public Toolbar toolbar;
	public TabLayout tabLayout;

	public TabItem browseTab;
	public TabItem inputTab;
	public TabItem logTab;
	public TabItem miscTab;

	public MainPagerViews(ViewFinder finder) {
		appBar = (AppBarLayout) finder.findView(R.id.appbar);
		pager = (ViewPager) finder.findView(R.id.pagerSchedule);

		// Each cast must match the element type declared in the layout, or the constructor throws
		// ClassCastException; an id absent from the searched hierarchy leaves its field null
		// instead.
		browseTab = (TabItem) finder.findView(R.id.tab_browse);
		inputTab = (TabItem) finder.findView(R.id.tab_input);
		tabLayout = (TabLayout) finder.findView(R.id.tab_layout);
		logTab = (TabItem) finder.findView(R.id.tab_log);
		miscTab = (TabItem) finder.findView(R.id.tab_misc);

		toolbar = (Toolbar) finder.findView(R.id.toolbar);
	}
}
