/*
 * Lists VoiceBean entries as plain text rows built by LanguageAdapter.textRow. Rows take one of
 * two looks chosen by setDownloaded: downloaded rows are black and show the language alone, while
 * others are dark grey and add the download percentage while loading. A tap reports the row's
 * current binding position to one listener.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galravia.videoediter.VoiceBean;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per voice, showing its language; in the available list a voice being downloaded also
 * shows its progress. The list given to setData is kept by reference.
 */
public class VoiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final Context context;
    private List<VoiceBean> data = new ArrayList<>();
    private OnItemClickListener listener;
    private boolean downloaded;

    public VoiceAdapter(Context context) {
        this.context = context;
    }

    public void setDownloaded(boolean downloaded) {
        // Only stores the flag. Rows already bound keep their look until setData or another notify
        // rebinds them.
        this.downloaded = downloaded;
    }

    public void setData(List<VoiceBean> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return LanguageAdapter.textRow(context);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Relies on textRow's holder having a TextView as its itemView; any other view throws
        // ClassCastException here.
        TextView row = (TextView) holder.itemView;
        VoiceBean voice = data.get(position);
        // A loading voice with lan "English" at progress 42 shows "English  42%". In the
        // downloaded list the progress never shows, even when isLoading is set.
        row.setText(!downloaded && voice.isLoading ? voice.lan + "  " + voice.progress + "%" : voice.lan);
        row.setTextColor(downloaded ? Color.BLACK : Color.DKGRAY);
        row.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(v, holder.getBindingAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
