/*
 * Shows a list of audio items as a RecyclerView grid of cover images, each with a shortened name
 * and a toggle, and keeps each item's selection state. The adapter reads and writes flags on the
 * caller's own list objects, so toggleSelection, clearSelection and selectAll change the same
 * items the caller holds. Each holder passes taps and long presses, with the row's adapter
 * position, to the listeners set through setOnItemClickListener and setOnItemLongClickListener.
 * setCheckVisibility only stores the value, which reaches a row the next time that row is bound.
 */
package ph.zennolix.calculatorvault.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ph.zennolix.calculatorvault.Audio.AudioItem2;
import ph.zennolix.calculatorvault.R;

public class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.AudioViewHolder> {
    int itemWidth;
    /**
     * A single params object is made once in the constructor and applied to every cover image, so
     * all covers share the same square size.
     */
    RelativeLayout.LayoutParams itemLayoutParams;

    private LayoutInflater inflater;
    Context context;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    List<AudioItem2> audioList;


    public AudioAdapter(Context context, List<AudioItem2> mediaList) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.audioList = mediaList;

        // The width comes from the system display metrics, not from the grid's own view. On a
        // 1080-pixel-wide screen, 1080 / 3 = 360, and minus 2 gives 358 pixels per side.
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        itemWidth = ((screenWidth / 3)) - 2;

        itemLayoutParams = new RelativeLayout.LayoutParams(itemWidth, itemWidth);
    }

    /**
     * The visibility given to every row's toggle on bind; it starts as GONE and changes through
     * setCheckVisibility.
     */
    int checkVisibility = View.GONE;




    /**
     * Clears the checked flag on every item without notifying the adapter, so visible toggles keep
     * their old state until their rows are rebound.
     */
    public void clearSelection() {
        Iterator<AudioItem2> iterator = audioList.iterator();
        while (iterator.hasNext()) {
            iterator.next().checked = false;
        }
    }

    /**
     * Keeps items that report selected and are also marked selectable; both sides of the & are
     * evaluated for every item. The result is an empty list when nothing matches.
     */
    public ArrayList<AudioItem2> getSelectedAudios() {
        ArrayList<AudioItem2> selected = new ArrayList<>();
        for (AudioItem2 item : audioList) {
            if (item.isSelected() & item.selectable) {
                selected.add(item);
            }
        }
        return selected;
    }

    @Override
    public void onBindViewHolder(final AudioViewHolder holder, final int position) {

        holder.checkBox.setVisibility(checkVisibility);
        String itemName = audioList.get(position).name;
        // Names longer than 25 characters keep their first 24 plus "..", so a 30-character name
        // shows as 26 characters.
        if (itemName.length() > 25)
            itemName = itemName.substring(0, 24) + "..";
        holder.nameText.setText(itemName + "");
        holder.coverImage.setImageBitmap(audioList.get(position).cover);
        // With a cover, the row background gets the border drawable only for bordered items and is
        // cleared otherwise. Without a cover, a placeholder bitmap is decoded from resources on
        // each bind.
        if (audioList.get(position).cover != null) {
            if (audioList.get(position).bordered) {
                holder.contentLayout.setBackgroundResource(R.drawable.border_normal);
            } else {
                holder.contentLayout.setBackgroundResource(0);
            }
        } else {
            holder.coverImage.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.folder_placeholder));
        }
        holder.coverImage.setLayoutParams(itemLayoutParams);

        // The tag and checked state are set on every bind because a holder is reused for other
        // positions.
        holder.checkBox.setTag(position);
        holder.checkBox.setChecked(audioList.get(position).checked);
    }

    @Override
    public AudioViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = inflater.inflate(R.layout.raw_item_audio, viewGroup, false);
        AudioViewHolder viewHolder = new AudioViewHolder(view);
        return viewHolder;
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }


    /**
     * Marks only selectable items and, like clearSelection, leaves the redraw to the caller.
     */
    public void selectAll() {
        for (AudioItem2 item : audioList) {
            if (item.selectable) {
                item.setSelected(true);
            }
        }

    }

    /**
     * Flips the checked flag and rebinds just that row, so its toggle shows the new state at once.
     */
    public void toggleSelection(int position) {
        audioList.get(position).checked = !audioList.get(position).checked;
        notifyItemChanged(position);
    }

    public void setCheckVisibility(int visibility) {
        checkVisibility = visibility;

    }

    @Override
    public int getItemCount() {
        return audioList.size();
    }

    /**
     * Looks up the row's views once and registers itself as the row's click and long-click
     * handler, forwarding the current adapter position to the adapter's listeners.
     */
    public class AudioViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        RelativeLayout allLayout;
        TextView nameText;
        ToggleButton checkBox;
        int visibility = View.GONE;
        RelativeLayout contentLayout;
        ImageView coverImage;


        public AudioViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            checkBox = (ToggleButton) itemView.findViewById(R.id.toggleButton1);
            allLayout = (RelativeLayout) itemView.findViewById(R.id.rl_all);
            contentLayout = (RelativeLayout) itemView.findViewById(R.id.rlll);
            coverImage = (ImageView) itemView.findViewById(R.id.albumCover);


            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                // Call the onItemClick method of the listener with the clicked view and its position
                itemClickListener.onItemClick(v, getAdapterPosition());
            }

        }

        @Override
        public boolean onLongClick(View v) {
            if (itemLongClickListener != null) {
                itemLongClickListener.onItemLongClick(v, getAdapterPosition());
                // The listener took the press, so no click follows to undo what it did.
                return true;
            }

            // Without a long-click listener, returning false lets a normal click follow the long
            // press.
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
