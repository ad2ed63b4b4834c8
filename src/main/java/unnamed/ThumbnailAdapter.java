/*
 * Builds each row in code as a FrameLayout: a centre-cropped image fills it and a small white time
 * label sits at the bottom. Each bound row shows the bitmap and time of the TextBitmap at its
 * position. The row width is fixed at 50 dp, so the strip's scroll offset divided by that width
 * gives the index.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galravia.videoediter.TextBitmap;

import java.util.ArrayList;

/**
 * The frame strip of the cover and frame-grab screens: one thumbnail a second with its time. Each row
 * is exactly 50 dp wide, as the screens turn the strip's scroll into a frame index by that width.
 */
public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.Holder> {
    private final Context context;
    private ArrayList<TextBitmap> data = new ArrayList<>();

    public ThumbnailAdapter(Context context) {
        this.context = context;
    }

    public void setData(ArrayList<TextBitmap> data) {
        // The list itself is kept, not copied, and all rows redraw.
        this.data = data;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        FrameLayout row = new FrameLayout(context);
        // The width must stay 50 dp to match the screens' scroll-to-index sum; the height follows
        // the strip.
        row.setLayoutParams(new RecyclerView.LayoutParams(AppUtils.dpToPx(50f), ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        row.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView time = new TextView(context);
        time.setTextColor(Color.WHITE);
        // 9 sp keeps the label small enough to fit inside a 50 dp row.
        time.setTextSize(9);
        row.addView(time, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        return new Holder(row, image, time);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        // Both values come from the same TextBitmap, so the image and its time always match.
        holder.image.setImageBitmap(data.get(position).bitmap);
        holder.time.setText(data.get(position).time);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Holds the row's image and label so binding needs no view lookups.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView time;

        Holder(FrameLayout row, ImageView image, TextView time) {
            super(row);
            this.image = image;
            this.time = time;
        }
    }
}
