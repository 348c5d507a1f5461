/*
 * Shows captured intruder photos in a RecyclerView, optionally framed by a header row at the top
 * and a rate row at the end. getItemViewType maps each position to view type 0 (header), 1 (photo)
 * or 2 (rate), onCreateViewHolder inflates the matching layout and onBindViewHolder fills it. When
 * showHeader is true, photo rows subtract one from the adapter position to reach their item.
 * Tapping a photo row opens ExpandIntruderActivity with that item's path, time, app name and list
 * index. hideHeader removes the header and the rate row together, because both depend on the
 * single showHeader flag.
 */
package ph.zennolix.calculatorvault.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;

import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.applock.ExpandIntruderActivity;

public class IntruderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The caller's list is stored as given, so its order decides row order and index math in both
     * bind and click.
     */
    private ArrayList<IntruderItem> items;
    Context context;
    boolean showHeader;

    public IntruderAdapter(Context context, ArrayList<IntruderItem> intruderItemArrayList, boolean showHeader) {
        this.items = intruderItemArrayList;
        this.context = context;
        this.showHeader = showHeader;
    }

    /**
     * Only meaningful while the header is shown: with 3 items the rows are header 0, photos 1 to 3
     * and the rate row at 4, which equals size + 1.
     */
    private boolean isFooterPosition(int position) {
        return position == this.items.size() + 1;
    }

    private boolean isHeaderPosition(int position) {
        return position == 0;
    }

    /**
     * notifyDataSetChanged is needed because the row count and every photo row's position shift at
     * once.
     */
    public void hideHeader() {
        this.showHeader = false;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The two extra rows are the header and the rate row; without the header neither is
        // counted.
        return this.showHeader ? this.items.size() + 2 : this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (!this.showHeader) {
            // Without the header every row is a photo and positions map straight onto items.
            return 1;
        }
        if (isHeaderPosition(position)) {
            return 0;
        }
        // The three type numbers must stay in step with the checks in onCreateViewHolder.
        return isFooterPosition(position) ? 2 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof HeaderHolder) {
            return;
        }
        if (viewHolder instanceof RateHolder) {
            RateHolder rateHolder = (RateHolder) viewHolder;
            // Listeners are set again on every bind; both the button and the whole layout open the
            // store page for this app's package name.
            rateHolder.rateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + IntruderAdapter.this.context.getPackageName()));
                    // NEW_TASK is required because the activity is started from the application
                    // context rather than from an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    (IntruderAdapter.this.context.getApplicationContext()).startActivity(intent);
                }
            });
            rateHolder.rateLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + IntruderAdapter.this.context.getPackageName()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    (IntruderAdapter.this.context.getApplicationContext()).startActivity(intent);
                }
            });
        } else if (viewHolder instanceof IntruderItemHolder) {
            IntruderItemHolder intruderItemHolder = (IntruderItemHolder) viewHolder;
            // Example: with the header shown, adapter position 1 reads items[0].
            IntruderItem intruderItem = this.items.get(this.showHeader ? position - 1 : position);
            intruderItemHolder.titleView.setText("This guy is trying to break in your " + intruderItem.appName + " security. we catch him.");
            intruderItemHolder.timeView.setText(intruderItem.time);
            // Glide reads the photo straight from its file path and center-crops it into the
            // thumbnail.
            Glide.with(this.context).load(Uri.fromFile(new File(intruderItem.path))).apply(new RequestOptions().centerCrop()).into(intruderItemHolder.imageView);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // A header is only requested while showHeader is true, since getItemViewType returns 1 for
        // every position otherwise.
        if (viewType == 0) {
            return new HeaderHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.intruder_header, viewGroup, false));
        }
        return viewType == 2 ? new RateHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.intruder_rate_item, viewGroup, false)) : new IntruderItemHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.intr_rawitem, viewGroup, false));
    }

    public class IntruderItemHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView timeView;
        ImageView imageView;

        public IntruderItemHolder(View view) {
            super(view);
            this.titleView = (TextView) view.findViewById(R.id.tvTitle);
            this.timeView = (TextView) view.findViewById(R.id.tvTime);
            this.imageView = (ImageView) view.findViewById(R.id.imageView);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the tap happens, so it follows the row this
                    // recycled holder currently shows.
                    int position = getAdapterPosition();
                    // The header row shifts adapter positions by one
                    if (IntruderAdapter.this.showHeader) {
                        position--;
                    }
                    IntruderItem intruderItem = IntruderAdapter.this.items.get(position);
                    Intent intent = new Intent(IntruderAdapter.this.context.getApplicationContext(), ExpandIntruderActivity.class);
                    intent.putExtra("path", intruderItem.path);
                    intent.putExtra("time", intruderItem.time);
                    intent.putExtra("appName", intruderItem.appName);
                    // "pos" is the index into items, after the header shift, not the adapter
                    // position.
                    intent.putExtra("pos", position);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    (IntruderAdapter.this.context.getApplicationContext()).startActivity(intent);
                }
            });
        }
    }

    /**
     * Holds the views of the trailing rate row; onBindViewHolder attaches its click handlers.
     */
    class RateHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        Button rateButton;
        View rateLayout;

        public RateHolder(View view) {
            super(view);
            this.titleText = (TextView) view.findViewById(R.id.textView1);
            this.rateButton = (Button) view.findViewById(R.id.button1);
            this.rateLayout = view.findViewById(R.id.llRate);
        }
    }

    /**
     * Holds the header row; onBindViewHolder returns early for it, so the layout's own content is
     * shown unchanged.
     */
    class HeaderHolder extends RecyclerView.ViewHolder {
        TextView headerText;

        public HeaderHolder(View view) {
            super(view);
            this.headerText = (TextView) view.findViewById(R.id.textView1);
        }
    }
}
