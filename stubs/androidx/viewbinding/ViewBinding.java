// Stand-in for androidx.databinding:viewbinding's one interface (not on Maven Central), which the
// generated bindings of com.github.skydoves:colorpickerview implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
