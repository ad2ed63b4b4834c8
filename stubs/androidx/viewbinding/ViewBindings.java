// Stand-in for androidx.databinding:viewbinding's ViewBindings (not on Maven Central), which the
// generated bindings of com.github.skydoves:colorpickerview call to find their views.
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

public class ViewBindings {
    /** The first view with the id below the root's children, not the root itself; null if none. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findChildViewById(View rootView, int id) {
        if (!(rootView instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) rootView;
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i).findViewById(id);
            if (view != null) return (T) view;
        }
        return null;
    }
}
