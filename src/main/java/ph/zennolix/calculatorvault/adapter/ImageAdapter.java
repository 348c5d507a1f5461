/*
 * Shows images or videos, together with folders, from a list of FileItem objects as a square grid.
 * File thumbnails are loaded with Glide, and folders are drawn with a placeholder and a short
 * name. Selection state lives in the items: selectAll, toggleSelection and getSelectedItems act on
 * files only, and toggleSelection redraws just the row it changed. Taps and long presses on a row
 * go to the listeners set through setOnItemClickListener and setOnItemLongClickListener, or show a
 * short toast when none is set. The video icon is controlled by one flag for the whole adapter,
 * given to the constructor.
 */
package ph.zennolix.calculatorvault.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ph.zennolix.calculatorvault.AppHelper;
import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.activity.MainActivity;
import ph.zennolix.calculatorvault.picker.model.FileItem;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {
    private LayoutInflater inflater;
    Context context;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    List<FileItem> mediaList;
    /**
     * When true, every file row shows the video icon.
     */
    boolean showVideoIcon=false;

    public ImageAdapter(Context context, List<FileItem> mediaList,boolean showVideoIcon) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.mediaList = mediaList;

        Resources.getSystem().getDisplayMetrics();
          this.showVideoIcon=showVideoIcon;
    }

    /**
     * The visibility of the check icon, applied on each bind and changed through
     * setCheckVisibility.
     */
    int checkVisibility = View.GONE;




    /**
     * Clears every item without notifying the adapter; call refresh to redraw.
     */
    public void clearSelection() {
        for (FileItem item : mediaList) {
            item.setSelected(false);
        }
    }

    /**
     * Both conditions must hold, so a folder never appears in the result even if its selected flag
     * is set.
     */
    public ArrayList<FileItem> getSelectedItems() {
        ArrayList<FileItem> selected = new ArrayList<>();
        for (FileItem item : mediaList) {
            if (item.isSelected()&&item.isFile()) {
                selected.add(item);
            }
        }
        return selected;
    }

    @Override
    public void onBindViewHolder(final ImageViewHolder holder, final int position) {
        int itemWidth, itemHeight;
        // Fits three columns into the screen width minus 14 dp of spacing. If the screen is 1080
        // pixels wide and 14 dp is 42 pixels, each side is (1080 - 42) / 3 = 346 pixels.
        itemWidth = (AppHelper.getScreenWidth() - AppHelper.dpToPx(14)) / 3;
        itemHeight = itemWidth;
        new FrameLayout.LayoutParams(itemWidth, itemHeight);

        holder.checkedIcon.setVisibility(checkVisibility);

        // Fresh params on each bind give the image that square size.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(itemWidth,itemHeight);
        holder.imageView.setLayoutParams(params);
        holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // The video icon follows the flag given to the constructor, not the item.
        holder.videoIcon.setVisibility(showVideoIcon ? View.VISIBLE : View.GONE);

        holder.checkedIcon.setVisibility(checkVisibility);


        // File rows show their selection icon and a thumbnail loaded from the file path, with a
        // placeholder while Glide loads; the name is hidden.
        if(mediaList.get(position).isFile()) {
            holder.checkedIcon.setImageResource(mediaList.get(position).isSelected() ? R.drawable.selected : R.drawable.unselected);
            Uri imageUri = Uri.fromFile(new File(mediaList.get(position).getPath()));

            Glide.with(context)
                    .load(imageUri)
                    .apply(new RequestOptions().placeholder(R.drawable.image_placeholder).centerCrop().fitCenter())
                    .into(holder.imageView);

            holder.nameText.setVisibility(View.GONE);
        } else {
            /* Folder */
            String itemName = mediaList.get(position).getName();

            // Names longer than 8 characters keep their first 9 plus "..", so "Holidays2024"
            // becomes "Holidays2..". Folder rows hide both icons because folders can't be
            // selected.
            if (itemName.length() > 8) itemName = itemName.substring(0, 9) + "..";
            holder.videoIcon.setVisibility(View.GONE);
            holder.checkedIcon.setVisibility(View.GONE);
            holder.checkedIcon.setBackgroundResource(android.R.color.transparent);

            holder.nameText.setVisibility(View.VISIBLE);
            holder.nameText.setText(itemName);
            Glide.with(context)
                    .load(R.drawable.folder_placeholder)
                    .apply(new RequestOptions().placeholder(R.drawable.folder_placeholder).centerCrop())
                    .into(holder.imageView);
        }

    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = inflater.inflate(R.layout.recyclerview_image_item, viewGroup, false);
        ImageViewHolder viewHolder = new ImageViewHolder(view);
        return viewHolder;
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }


    /**
     * Folders are skipped, matching getSelectedItems. It does not notify the adapter, so call
     * refresh afterwards.
     */
    public void selectAll() {
        for (FileItem item : mediaList) {
            if (item.isFile()) {
                item.setSelected(true);
            }
        }

    }

    /**
     * Only file rows toggle, and only the changed row is rebound.
     */
    public void toggleSelection(int position) {
        if (mediaList.get(position).isFile()) {
            mediaList.get(position).setSelected(!mediaList.get(position).isSelected());
            notifyItemChanged(position);
        }
    }

    public void setCheckVisibility(int visibility) {
        checkVisibility = visibility;

    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mediaList.size();
    }

    /**
     * Looks up the row's views and makes itself the click and long-click handler of the row view.
     */
    public class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public final ImageView checkedIcon;
        public final ImageView videoIcon;
        public final View rootView;
        public CardView cardView;
        public ImageView imageView;
        public TextView nameText;


        public ImageViewHolder(View view) {
            super(view);

            rootView = view;

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mediaList.get(getAdapterPosition()).setSelected(!mediaList.get(getAdapterPosition()).isSelected());
                    notifyItemChanged(getAdapterPosition());
                }
            });


            cardView = (CardView) view.findViewById(R.id.fram);
            imageView = (ImageView) view.findViewById(R.id.image_drawee);
            checkedIcon = (ImageView) view.findViewById(R.id.image_checked);
            videoIcon = (ImageView) view.findViewById(R.id.is_video);
            nameText = (TextView) view.findViewById(R.id.image_name);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                // Call the onItemClick method of the listener with the clicked view and its position
                itemClickListener.onItemClick(v, getAdapterPosition());
            } else {
                // When no click listener is set, a short toast is shown instead.
                Toast.makeText(MainActivity.getCurrentActivity(), "Null OnClick :Adp", Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        public boolean onLongClick(View v) {
            if (itemLongClickListener != null) {
                itemLongClickListener.onItemLongClick(v, getAdapterPosition());
                // The listener took the press, so no click follows to undo what it did.
                return true;
            } else {
                // When no long-click listener is set, a short toast is shown instead.
                Toast.makeText(MainActivity.getCurrentActivity(), "OnLong Click :Adp", Toast.LENGTH_SHORT).show();

            }

            // Without a long-click listener, returning false lets the click listener also fire
            // after a long press.
            return false;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }


}
