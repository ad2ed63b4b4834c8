package unnamed;

import com.galravia.videoediter.R;
import com.galravia.videoediter.TransActionAddActivity;
import com.galravia.videoediter.TransActionMarkActivity;

import java.util.Arrays;
import java.util.List;

/**
 * Tab 1: the video tools, opened as the home tab opens its screens.
 */
public class ActionFragment extends HomeFragment {
    @Override
    protected List<Entry> entries() {
        return Arrays.asList(
                new Entry(R.string.action_add_mark, TransActionAddActivity.class, true, -1),
                new Entry(R.string.action_remove_mark, TransActionMarkActivity.class, true, -1));
    }
}
