/*
 * Feeds one column of a time picker. Each string becomes a centred row 40dp tall, and the row
 * whose index equals selectedPosition is drawn bold in bg_blue, with the rest normal in c666666.
 * setSelectedPosition only stores the index, so the highlight moves only after the adapter is
 * notified, for example through setData. A tap on a row reports its adapter position to one
 * listener.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galravia.videoediter.R;

import java.util.ArrayList;

/** One wheel of the time picker: a column of labels, the selected one drawn bold in blue. */
public class WheelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final Context context;
    private ArrayList<String> data = new ArrayList<>();
    /**
     * Starts at 0, so the first row is highlighted until set. An index outside the list highlights
     * no row.
     */
    private int selectedPosition;
    private OnItemClickListener listener;

    public WheelAdapter(Context context) {
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setData(ArrayList<String> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView row = new TextView(context);
        // The fixed 40dp height, converted to pixels by AppUtils.dpToPx, makes every row the same
        // size whatever its text.
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(40)));
        row.setGravity(Gravity.CENTER);
        // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
        return new RecyclerView.ViewHolder(row) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TextView row = (TextView) holder.itemView;
        boolean selected = position == selectedPosition;
        row.setText(data.get(position));
        row.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        row.setTextColor(ContextCompat.getColor(context, selected ? R.color.bg_blue : R.color.c666666));
        row.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(v, holder.getAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
