package unnamed;

import com.galravia.videoediter.R;
import com.galravia.videoediter.TransActionAIVideoActivity;
import com.galravia.videoediter.TransActionAnimeActivity;
import com.galravia.videoediter.TransActionTiktokActivity;

import java.util.Arrays;
import java.util.List;

/**
 * Tab 1: the video tools, opened as the home tab opens its screens.
 */
public class ActionFragment extends HomeFragment {
    @Override
    protected List<Entry> entries() {
        return Arrays.asList(
                new Entry(R.string.action_tiktok_title, TransActionTiktokActivity.class, false, -1),
                new Entry(R.string.action_live_video_title, TransActionAIVideoActivity.class, false, -1),
                new Entry(R.string.action_anime_title, TransActionAnimeActivity.class, true, -1));
    }
}
