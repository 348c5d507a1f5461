/*
 * Shows MediaItem images in an adapter view, loading each through Glide from its local path when
 * it is stored locally and from its remote URL otherwise. The download frame is shown only for
 * items that are not local. Rows are reused through a MediaViewHolder kept in the view's tag.
 */
package ph.zennolix.calculatorvault.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import ph.zennolix.calculatorvault.AppHelper;
import ph.zennolix.calculatorvault.R;

public class MediaAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList<MediaItem> items;
    /**
     * Static, so all instances share one inflater, and each constructor replaces it with one from
     * its own activity.
     */
    private static LayoutInflater inflater = null;

    public MediaAdapter(Activity activity, ArrayList<MediaItem> items, String genre) {
        this.activity = activity;
        this.items = items;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MediaViewHolder holder = null;
        // The image height is set only when a row is first inflated; recycled rows keep it.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.raw_item_bg, null);
            holder = new MediaViewHolder();

            holder.image = (ImageView) convertView.findViewById(R.id.iv1);
            holder.downloadButton = (FrameLayout) convertView.findViewById(R.id.flDownload);

            // Row height is 320/800 of AppHelper.screenHeight, for example 800 gives 320 px and 1000
            // gives 400 px.
            holder.image.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppHelper.screenHeight * 320 / 800));

            convertView.setTag(holder);
        } else {
            holder = (MediaViewHolder) convertView.getTag();
        }
        MediaItem mediaItem = (MediaItem) getItem(position);
        // Each bind loads into the holder's ImageView again, so a recycled row gets this
        // position's image.
        Glide.with(activity).load(mediaItem.local ? mediaItem.localPath : mediaItem.remoteUrl).into(holder.image);
        holder.downloadButton.setVisibility(mediaItem.local ? View.GONE : View.VISIBLE);
        return convertView;
    }

    class MediaViewHolder {
        ImageView image;
        FrameLayout downloadButton;
    }
}
