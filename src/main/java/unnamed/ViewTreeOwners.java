/*
 * Stores a ViewModelStoreOwner as a tag on a view, under the lifecycle library's view-tree owner
 * key.
 */
package unnamed;

import android.view.View;

import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.viewmodel.R;

public class ViewTreeOwners {

    public static void setViewModelStoreOwner(View view,
                                              ViewModelStoreOwner viewModelStoreOwner) {
        view.setTag(R.id.view_tree_view_model_store_owner, viewModelStoreOwner);
    }

}
