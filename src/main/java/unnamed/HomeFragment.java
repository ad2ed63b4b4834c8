/*
 * Shows one button per entry from entries() in a vertical list, scrollable and padded below the
 * status bar. A tap either starts the entry's screen at once or remembers the entry in pending and
 * opens the gallery picker. The picker's result is then turned into a file path by UriUtils and
 * passed to the remembered screen. When the view is first created, the storage or video permission
 * is asked for through the host activity if it is not yet granted.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.galravia.videoediter.MoneyMainActivity;
import com.galravia.videoediter.R;
import com.galravia.videoediter.TransNewLanActivity;
import com.galravia.videoediter.TransVoiceDownLoadActivity;
import com.galravia.videoediter.TransPlaySubActivity;

import java.util.Arrays;
import java.util.List;

/**
 * Tab 0: the subtitle jobs. Each entry picks a video from the gallery when its screen needs one and
 * opens the screen with the video's file path as the "url" extra.
 */
public class HomeFragment extends Fragment {
    /** A button: its label, the screen it opens, whether a video is picked first, the "type" extra (-1 none). */
    protected static class Entry {
        final int label;
        final Class<?> screen;
        final boolean pickVideo;
        /**
         * Passed as the "type" extra only when it is 0 or more, so -1 means no extra.
         */
        final int type;

        Entry(int label, Class<?> screen, boolean pickVideo, int type) {
            this.label = label;
            this.screen = screen;
            this.pickVideo = pickVideo;
            this.type = type;
        }
    }

    /**
     * The entry whose screen opens once the gallery returns a video; set in open and read in
     * onActivityResult.
     */
    private Entry pending;

    /**
     * Subclasses can override this to show other buttons; the base list has four entries and all
     * of them pick a video first.
     */
    protected List<Entry> entries() {
        return Arrays.asList(
                new Entry(R.string.subtitle_add, TransNewLanActivity.class, true, -1),
                new Entry(R.string.subtitle_add_trans, TransNewLanActivity.class, true, 1),
                new Entry(R.string.offline_title, TransVoiceDownLoadActivity.class, true, -1),
                new Entry(R.string.subtitle_add_srt, TransPlaySubActivity.class, true, -1));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(requireContext());
        list.setOrientation(LinearLayout.VERTICAL);
        // Top padding equal to the status bar height keeps the first button clear of it.
        list.setPadding(0, WindowUtils.getStatusBarHeight(requireActivity()), 0, 0);
        for (Entry entry : entries()) {
            Button button = new Button(requireContext());
            button.setText(entry.label);
            button.setOnClickListener(v -> open(entry));
            list.addView(button);
        }
        ScrollView scroll = new ScrollView(requireContext());
        scroll.addView(list);
        return scroll;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // From API 33 (TIRAMISU) video access needs READ_MEDIA_VIDEO; older versions check
        // WRITE_EXTERNAL_STORAGE instead.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? android.Manifest.permission.READ_MEDIA_VIDEO : android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // The exact-class test means subclasses never trigger the request; the host activity must
        // be a MoneyMainActivity or the cast fails.
        if (this.getClass() == HomeFragment.class && ContextCompat.checkSelfPermission(requireContext(), permission)
                != PackageManager.PERMISSION_GRANTED) {
            ((MoneyMainActivity) requireActivity()).requestStoragePermissions();
        }
    }

    public void open(Entry entry) {
        if (!entry.pickVideo) {
            startActivity(new Intent(requireContext(), entry.screen));
            return;
        }
        pending = entry;
        Intent pick = new Intent(Intent.ACTION_PICK);
        pick.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
        // Request code 1 is the only code onActivityResult accepts.
        startActivityForResult(pick, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancelled pick, an empty result and having no remembered entry
        // all end here without opening anything.
        if (requestCode != 1 || resultCode != Activity.RESULT_OK || data == null || pending == null) return;
        String path = UriUtils.getPath(requireContext(), data.getData());
        // UriUtils returns null when the content cannot be read or copied, and then no screen
        // opens.
        if (path == null) return;
        Intent intent = new Intent(requireContext(), pending.screen).putExtra("url", path);
        // For example, the subtitle_add_trans entry has type 1 and gets "type"=1; the others have
        // -1 and get no "type" extra.
        if (pending.type >= 0) intent.putExtra("type", pending.type);
        startActivity(intent);
    }

    /** Called when the tab is tapped again. */
    public void onTabSelected() {
    }

    /** Called when the main screen resumes and after a reward. */
    public void refreshData() {
    }

    public void onStoragePermissionGranted() {
    }
}
