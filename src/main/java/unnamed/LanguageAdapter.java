/*
 * Adapter for the language list: each row is a 48 dp text line showing getName() of the item at
 * that position. The row at the selected position is drawn white on blue, but only while
 * selectable is on. Taps go to the listener with the row's current adapter position. The header,
 * multi-choice and downloaded setters do nothing.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galravia.videoediter.R;
import com.galravia.videoediter.SunLanguage;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per language, showing its name; the selected row is marked. Positions index the list
 * given to setData.
 */
public class LanguageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Adds no methods, so either interface can be given to setOnItemClickListener.
     */
    public interface ItemClickListener extends OnItemClickListener {
    }

    private final Context context;
    private List<SunLanguage> data = new ArrayList<>();
    private OnItemClickListener listener;
    /**
     * -1 matches no position, so no row is marked until a position is set.
     */
    private int selected = -1;
    private boolean selectable = true;

    public LanguageAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<SunLanguage> data) {
        // Keeps the given list itself, not a copy, so later changes to it show after a refresh.
        this.data = data;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setSelectedPosition(int position) {
        // Does not notify the list; call refresh or notifyDataChanged so rows redraw with the new
        // mark.
        selected = position;
    }

    public void setSelected(int position) {
        setSelectedPosition(position);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    /** Whether a tapped row stays marked. */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /** The list has no header row, single choice and no download marks; these modes are never turned on. */
    public void setShowHeader(boolean show) {
    }

    public void setMultiChoice(boolean multiChoice) {
    }

    public void setDownloaded(boolean downloaded) {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type gets the same plain text row.
        return textRow(context);
    }

    /** A row of one line of text, as the language and voice lists show. */
    static RecyclerView.ViewHolder textRow(Context context) {
        TextView row = new TextView(context);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(48)));
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setPadding(AppUtils.dpToPx(16), 0, AppUtils.dpToPx(16), 0);
        row.setTextSize(16);
        return new RecyclerView.ViewHolder(row) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TextView row = (TextView) holder.itemView;
        row.setText(data.get(position).getName());
        // For example, with selected 2 and selectable on, only row 2 is marked; with selectable
        // off, no row is.
        boolean marked = selectable && position == selected;
        row.setTextColor(marked ? Color.WHITE : Color.BLACK);
        row.setBackgroundColor(marked ? context.getResources().getColor(R.color.bg_blue) : Color.TRANSPARENT);
        row.setOnClickListener(v -> {
            // The position is read at click time rather than captured at bind, so it follows later
            // inserts and removals; no listener means taps do nothing.
            if (listener != null) listener.onItemClick(v, holder.getBindingAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
