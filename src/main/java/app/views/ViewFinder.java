package app.views;

import android.app.Activity;
import android.view.View;

/**
 * Utility class for retrieving view elements
 * from an activity or a view.
 */
public class ViewFinder {
    /**
     * Only one of these two fields is ever set, by whichever constructor was used; the other stays
     * null.
     */
    private Activity activity;
    private View view;

    public ViewFinder(Activity activity) {
        this.activity = activity;
    }

    public ViewFinder(View view) {
        this.view = view;
    }

    /**
     * Find view based on its id.
     *
     * @param viewId id of view element.
     * @return view element.
     */
    public View findView(int viewId) {
        // When an activity was given it is searched; otherwise the lookup goes to the view.
        if (activity != null) {
            return activity.findViewById(viewId);
        } else {
            return view.findViewById(viewId);
        }
    }
}
