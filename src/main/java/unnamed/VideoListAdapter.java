/*
 * Binds a list of TextSaveSrtAn records to rows inflated from video_list_item. Each row decodes
 * its cover from imgUrl, shows the file name of videoUrl, and sends taps on both the image and the
 * delete view to one listener. The listener receives the tapped view, which is the only thing that
 * tells open from delete. setData swaps in the caller's list and redraws every row.
 */
package unnamed;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galravia.videoediter.R;
import com.galravia.videoediter.TextSaveSrtAn;

import java.io.File;
import java.util.ArrayList;

/** Rows of My videos: the project's cover (imageIV opens it), its video name and delTv (delete). */
public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.Holder> {
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final Context context;
    private ArrayList<TextSaveSrtAn> data = new ArrayList<>();
    private OnItemClickListener listener;

    public VideoListAdapter(Context context) {
        this.context = context;
    }

    public void setData(ArrayList<TextSaveSrtAn> data) {
        // Kept by reference, so later changes to the caller's list appear only after another
        // notify call.
        this.data = data;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.video_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        TextSaveSrtAn item = data.get(position);
        // A null imgUrl sets a null bitmap, so a recycled row does not keep the previous cover.
        // decodeFile also returns null for a file it cannot read.
        holder.image.setImageBitmap(item.imgUrl == null ? null : BitmapFactory.decodeFile(item.imgUrl));
        // Shows the last path segment only: "/a/b/clip.mp4" shows as "clip.mp4". A null videoUrl
        // gives an empty name.
        holder.name.setText(item.videoUrl == null ? "" : new File(item.videoUrl).getName());
        View.OnClickListener click = v -> {
            // The position is read when the tap happens, not captured at bind time, so it stays
            // right after rows move. It is NO_POSITION (-1) while the row is being removed.
            if (listener != null) listener.onItemClick(v, holder.getAdapterPosition());
        };
        holder.image.setOnClickListener(click);
        holder.delete.setOnClickListener(click);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;
        final View delete;

        Holder(View view) {
            super(view);
            image = view.findViewById(R.id.imageIV);
            name = view.findViewById(R.id.nameTv);
            delete = view.findViewById(R.id.delTv);
        }
    }
}
