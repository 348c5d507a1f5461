/*
 * Loads each image file with Glide into a view made when the pager asks for that page, showing a
 * placeholder until the load finishes. The view itself is the page key: instantiateItem returns
 * it, isViewFromObject compares by identity and destroyItem removes it from the pager.
 */
package ph.zennolix.calculatorvault.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.widget.ImageStore;
import ph.zennolix.calculatorvault.widget.ZoomImageView;

/**
 * Pager over the images held in ImageStore.items; one zoomable view per page.
 */
public class PreviewPagerAdapter extends PagerAdapter {
    Context context;
    public PreviewPagerAdapter(Context context){

        this.context=context;
    }
	

    @Override
    public void destroyItem(ViewGroup viewGroup,int position, Object view) {
			viewGroup.removeView((View)view);
				
    } 		
		 
    @Override
    public int getCount() {
		// The count is read from the shared list on every call, so any change to ImageStore.items
		// needs notifyDataSetChanged on this adapter.
		return ImageStore.items.size();
	}				
		 
    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }						
		 
    @Override
    public View instantiateItem(ViewGroup viewGroup,int position) {				
		ZoomImageView imageView = new ZoomImageView(viewGroup.getContext());
		String path = ImageStore.items.get(position).getPath();
		Uri imageUri = Uri.fromFile(new File("" + path));

		Glide.with(context)
                .load(imageUri.toString())
				.apply(new RequestOptions().placeholder(R.drawable.image_placeholder))
                    .into(imageView);


		// The image fills the page.
		viewGroup.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				
		return imageView;		
	
    }									 
					
}
