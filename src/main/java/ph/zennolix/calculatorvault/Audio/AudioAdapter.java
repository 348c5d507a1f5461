/*
 * Shows each AudioItem as a row with its title, a toggle mirroring its selected flag, and album
 * art loaded through Glide. A row tap flips the selection and keeps three places in step: the
 * item's own flag, the hosting SelectAudioActivity's picked list, and the shared
 * ImageStore.selectedPaths collection. Because that collection holds paths, a pick made before a
 * search is still shown after setItems swaps in the new list.
 */
package ph.zennolix.calculatorvault.Audio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.widget.ImageStore;

public class AudioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener {

    Context context;
    /**
     * Replaced wholesale by setItems; it must not be null, since getItemCount reads its size.
     */
    ArrayList<AudioItem> items;

    public AudioAdapter(Context context, ArrayList<AudioItem> items) {
        super();
        this.context = context;
        this.items = items;
    }

    public void setItems(ArrayList<AudioItem> items) {
        // Rows are redrawn in full because the new list may differ from the old one in length and
        // order.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemHolder itemHolder = (ItemHolder) holder;
        AudioItem item = items.get(itemHolder.getAdapterPosition());
        itemHolder.titleView.setText(item.title);
        itemHolder.checkBox.setTag(itemHolder.getAdapterPosition());
        // Items from a fresh query start unselected, so a path still held in the shared collection
        // marks the item selected again before the toggle is set.
        if (ImageStore.selectedPaths.contains(item.path)) item.setSelected(true);
        itemHolder.checkBox.setChecked(item.isSelected());
        // Loads the album-art URI into the cover, with a placeholder drawable shown while it
        // loads.
        Glide.with(context)
                .load(item.albumArt)
                .apply(new RequestOptions()
                        .placeholder(R.drawable.music_presed))
                .into(itemHolder.coverView);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.raw_item_audio, viewGroup, false);
        ItemHolder holder = new ItemHolder(v);
        return holder;

    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        RelativeLayout contentLayout;
        ImageView coverView;

        ToggleButton checkBox;

        public ItemHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_name);
            checkBox = itemView.findViewById(R.id.toggleButton1);
            coverView = itemView.findViewById(R.id.albumCover);
            contentLayout = itemView.findViewById(R.id.rlContent);

            // The context must be a SelectAudioActivity, since this listener casts it to call
            // addSelected and removeSelected.
            contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AudioItem item = items.get(getAdapterPosition());
                    // Deselects only when the item's flag and the shared path collection agree;
                    // any other state takes the select branch.
                    if (item.isSelected() && ImageStore.selectedPaths.contains(item.path)) {
                        item.setSelected(false);
                        ((SelectAudioActivity) context).removeSelected(item);
                        ImageStore.selectedPaths.remove(item.path);
                    } else {
                        item.setSelected(true);
                        ((SelectAudioActivity) context).addSelected(item);
                        ImageStore.selectedPaths.add(item.path);
                    }
                    // Rebinding the row lets onBindViewHolder refresh the toggle from the new
                    // flag.
                    notifyItemChanged(getAdapterPosition());
                }
            });


        }
    }


}
