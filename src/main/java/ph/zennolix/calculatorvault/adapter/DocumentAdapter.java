/*
 * Lists documents and folders in a RecyclerView. While the device is online, every fourth row
 * after the first also carries a native ad. The item list lives in a static field that each new
 * adapter replaces, and the holders call static members of DocumentFragment to read selection
 * mode, open an item or ask about deleting it. Only files can be selected: toggleSelection and
 * selectAll skip folders. The network is checked both when a row's type is chosen and again when
 * its ad holder is built.
 */
package ph.zennolix.calculatorvault.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.ArrayList;

import ph.zennolix.calculatorvault.AppHelper;
import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.activity.MainActivity;
import ph.zennolix.calculatorvault.document.DocumentFragment;
import ph.zennolix.calculatorvault.picker.model.FileItem;

public class DocumentAdapter extends RecyclerView.Adapter<DocumentAdapter.DocumentViewHolder> {
    private Context context;
    /**
     * Because the field is static, every adapter instance and every holder's click handler reads
     * the list most recently passed to a constructor.
     */
    public  static ArrayList<FileItem> documents;
    private int columnCount;
    /**
     * These are the view type values that getItemViewType returns; 0 marks a row built with an ad
     * container.
     */
    int adViewType=0,normalViewType=1;
    int checkVisibility = View.GONE;







    public DocumentAdapter( ArrayList<FileItem> list, int columnCount, Context context) {
        documents = list;
        this.columnCount = columnCount;
        this.context = context;
    }

    /**
     * Clears every item's selection without notifying the adapter; call refresh for visible rows
     * to redraw.
     */
    public void clearSelection() {
        for (FileItem item : documents) {
            item.setSelected(false);
        }
    }

    public ArrayList<FileItem> getSelectedItems() {
        ArrayList<FileItem> selected = new ArrayList<>();
        for (FileItem item : documents) {
            if (item.isSelected()) {
                selected.add(item);
            }
        }
        return selected;
    }

    @Override
    public void onBindViewHolder(final DocumentViewHolder holder, final int position) {
        // Ad rows go through this same bind, so they also show the document at their position.
        FileItem fileItem=documents.get(position);

        String itemName = documents.get(position).getName();
        // Names longer than 25 characters keep their first 24 plus "..": a 30-character name shows
        // as 26 characters.
        if (itemName.length() > 25)
            itemName = itemName.substring(0, 24) + "..";

        holder.nameText.setText(itemName + "");

        // Folders get the folder background, no extension text and a disabled, transparent toggle.
        // Files get the selectable background, their extension and an enabled toggle. Both
        // branches set each of these properties, so a reused holder never keeps the other kind's
        // look.
        if(!documents.get(position).isFile()) {
            holder.nameText.setVisibility(View.VISIBLE);
            holder.container.setBackgroundResource(R.drawable.music_folder);
            holder.extensionText.setText("");
            holder.toggleButton.setEnabled(false);
            holder.toggleButton.setBackgroundResource(android.R.color.transparent);

        } else {
            holder.nameText.setVisibility(View.VISIBLE);
            holder.container.setBackgroundResource(R.drawable.dr_select);
            holder.extensionText.setText(""+documents.get(position).extension);
            holder.toggleButton.setEnabled(true);
            holder.toggleButton.setBackgroundResource(0);


        }
        holder.toggleButton.setTag(position);
        // The arrow image marks a selected item; the transparent color resource hides the mark.
        holder.toggleButton.setImageResource(documents.get(position).isSelected() ? R.drawable.select_music_arrow : android.R.color.transparent);

    }

    @Override
    public DocumentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // An ad row wraps the native ad view in a RelativeLayout, which is then added to the row's
        // ad area.
        if (viewType == adViewType) {
            RelativeLayout ll = new RelativeLayout(context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) ;
            ll.setLayoutParams(params);
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) ;
            param.addRule(RelativeLayout.CENTER_IN_PARENT);;
            // This cast requires the adapter's context to be a MainActivity; any other context
            // throws ClassCastException here.
            LayoutInflater inflater = ((MainActivity)context).getLayoutInflater();
            final NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.ad_app_install2, null);
            if(AppHelper.isNetworkConnected(context)){
                // A native ad already held by AppHelper is shown at once. Otherwise a loader built
                // here fills the view when its ad arrives.
                if(AppHelper.nativeAd !=null){
                    AppHelper.populateNativeAdView(context,AppHelper.nativeAd,adView);
                    adView.setVisibility(View.VISIBLE);

                    ll.removeAllViews();
                    ll.addView(adView);

                }else {
                    // Each ad row keeps its own loader, so a closed ad asks again for this row.
                    final AdLoader[] adLoader = new AdLoader[1];
                    // The loader sits in a one-element array so that the close listener, created
                    // before build returns, can reach it through a final reference.
                    adLoader[0] = new AdLoader.Builder(context, context.getResources().getString(R.string.snt))
                            .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                                @Override
                                public void onNativeAdLoaded(NativeAd nativeAd1) {

                                    adView.setVisibility(View.VISIBLE);
                                    AppHelper.populateNativeAdView(context, nativeAd1, adView);
                                    ll.removeAllViews();
                                    ll.addView(adView);

                                    // Show the ad.
                                }

                            })
                            .withAdListener(new AdListener() {
                                @Override
                                public void onAdClosed() {
                                    // When the shown ad is closed, the same loader requests a
                                    // fresh one.
                                    super.onAdClosed();
                                    // Request another ad
                                    adLoader[0].loadAd(new AdRequest.Builder().build());
                                }
                            })
                            .build();
                    // Starts the first request; later requests come from onAdClosed.
                    adLoader[0].loadAd(new AdRequest.Builder().build());


                }
                // While online, AppHelper is asked to load a native ad whether or not a cached one
                // was just shown.
                AppHelper.loadNativeAd(context);
            }else {

                // While offline, the ad view stays hidden.
                adView.setVisibility(View.GONE);
            }


            DocumentViewHolder rowData = new DocumentViewHolder(LayoutInflater.from(context).inflate(R.layout.raw_item_doc, parent, false));
            // The network is checked again here. If the connection dropped after getItemViewType
            // chose the ad type, the ad container is not added to the row.
            if(AppHelper.isNetworkConnected(context)){
                rowData.adLayout.setVisibility(View.VISIBLE);
                rowData.adLayout.addView(ll);
            }
            return rowData;


        } else if (viewType == normalViewType) {
            DocumentViewHolder rowData = new DocumentViewHolder(LayoutInflater.from(context).inflate(R.layout.raw_item_doc, parent, false));
            return rowData;
        }


        DocumentViewHolder rowData =new DocumentViewHolder(LayoutInflater.from(context).inflate(R.layout.raw_item_doc, parent, false));

        return rowData;
    }

    /**
     * Selects files only, so folders never enter the selection. It does not notify the adapter, so
     * call refresh afterwards.
     */
    public void selectAll() {
        for (FileItem item : documents) {
            if (item.isFile()) {
                item.setSelected(true);
            }
        }

    }

    /**
     * Folders are ignored, so tapping a folder in selection mode changes nothing.
     */
    public void toggleSelection(int position) {
        if (documents.get(position).isFile()) {
            documents.get(position).setSelected(!documents.get(position).isSelected());
            notifyItemChanged(position);
        }
    }
    public void setCheckVisibility(int visibility) {
        checkVisibility = visibility;

    }

    /**
     * Rebinds every row; use it after bulk changes such as selectAll or clearSelection.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return documents == null ? 0 : documents.size();
    }

    @Override
    public int getItemViewType(int position) {
        // While online, positions 4, 8, 12 and so on are ad rows. Position 0 is excluded even
        // though 0 % 4 is 0. While offline, every row is normal.
        if (AppHelper.isNetworkConnected(context)) {
            if (position % 4 == 0 && position != 0) {
                return adViewType;
            } else {
                return normalViewType;
            }
        } else {
            return normalViewType;
        }
    }


    public class DocumentViewHolder extends RecyclerView.ViewHolder  {

        RelativeLayout adLayout,contentLayout;
        ImageView toggleButton;
        RelativeLayout container;

        TextView extensionText;
        TextView nameText;

        int visibility = View.GONE;


        public DocumentViewHolder(View itemView) {
            super(itemView);
            contentLayout = (RelativeLayout) itemView.findViewById(R.id.rlContent);
            adLayout = (RelativeLayout) itemView.findViewById(R.id.lay_ads);
            toggleButton=(ImageView)itemView.findViewById(R.id.toggleButton1);
            container = (RelativeLayout) itemView.findViewById(R.id.llp);
            extensionText = (TextView) itemView.findViewById(R.id.txtFileExt);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);

            // In selection mode a tap toggles the item; otherwise DocumentFragment opens it.
            contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (DocumentFragment.inSelectionMode) {
                        toggleSelection(getAdapterPosition());
                    } else {
                        DocumentFragment.openItem(documents.get(getAdapterPosition()));
                    }
                }
            });
            contentLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press outside selection mode selects files and enters selection mode,
                    // then asks about deleting the item, which can be a folder. Returning true there
                    // consumes the press, so no tap follows to undo the selection or open the item;
                    // in selection mode the tap that follows toggles the row.
                    if (!DocumentFragment.inSelectionMode) {
                        if (documents.get(getAdapterPosition()).isFile()) {
                            toggleSelection(getAdapterPosition());
                        }
                        // Rebinds the row even when it holds a folder, which toggleSelection
                        // leaves unchanged.
                        notifyItemChanged(getAdapterPosition());
                        DocumentFragment.confirmDeleteFolder(documents.get(getAdapterPosition()), getAdapterPosition());

                        return true;
                    }
                    return false;
                }
            });
        }

    }
}
