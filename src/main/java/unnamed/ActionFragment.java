/*
 * Lists the tools this tab offers, for HomeFragment to show and open. Each Entry pairs a string
 * resource label with the activity class it starts, followed by a boolean and -1, both of which
 * HomeFragment's Entry uses. Only the Tiktok and live-video entries pass false.
 */
package unnamed;

import com.galravia.videoediter.R;
import com.galravia.videoediter.TransActionAddActivity;
import com.galravia.videoediter.TransActionMarkActivity;
import com.galravia.videoediter.TransExtraTranslateLanActivity;
import com.galravia.videoediter.TransActionEditCoverActivity;
import com.galravia.videoediter.TransActionGifActivity;
import com.galravia.videoediter.TransActionMd5Activity;
import com.galravia.videoediter.TransActionMp3Activity;
import com.galravia.videoediter.TransActionScreenActivity;
import com.galravia.videoediter.TransActionYasuoActivity;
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
        // Arrays.asList returns a fixed-size list backed by a new array on each call. Callers can
        // replace items, but adding or removing throws UnsupportedOperationException. The order
        // written here is the order returned.
        return Arrays.asList(
                new Entry(R.string.action_add_mark, TransActionAddActivity.class, true, -1),
                new Entry(R.string.action_remove_mark, TransActionMarkActivity.class, true, -1),
                new Entry(R.string.tool_cover, TransActionEditCoverActivity.class, true, -1),
                new Entry(R.string.tool_screen, TransActionScreenActivity.class, true, -1),
                new Entry(R.string.tool_gif, TransActionGifActivity.class, true, -1),
                new Entry(R.string.tool_mp3, TransActionMp3Activity.class, true, -1),
                new Entry(R.string.tool_yasuo, TransActionYasuoActivity.class, true, -1),
                new Entry(R.string.tool_md5, TransActionMd5Activity.class, true, -1),
                new Entry(R.string.action_extra_text, TransExtraTranslateLanActivity.class, true, -1),
                new Entry(R.string.action_tiktok_title, TransActionTiktokActivity.class, false, -1),
                new Entry(R.string.action_live_video_title, TransActionAIVideoActivity.class, false, -1),
                new Entry(R.string.action_anime_title, TransActionAnimeActivity.class, true, -1));
    }
}
