/*
 * Adapts a list of ApplicationInfo to rows that show each app's icon and label, read through the
 * given PackageManager. Recycled rows are reused through an AppViewHolder kept in the view's tag.
 */
package ph.zennolix.calculatorvault.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ph.zennolix.calculatorvault.R;

public class AppListAdapter2 extends BaseAdapter {

	private PackageManager packageManager;
	private Context context;
	private List<ApplicationInfo> apps;

	public AppListAdapter2(Context context, List<ApplicationInfo> apps,
			PackageManager packageManager) {

		this.context = context;
		this.apps = apps;
		this.packageManager = packageManager;
	}

	@Override
	public int getCount() {
		return apps.size();
	}

	@Override
	public Object getItem(int position) {
		return apps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewgroup) {
		// A row is inflated and its two views looked up only when no recycled view is passed in;
		// otherwise the holder comes from the tag. The icon and label are loaded again from the
		// PackageManager on every bind.
		AppViewHolder holder;

		if(view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.layout_appinfo,
					null);

			holder = new AppViewHolder();

			holder.icon = (ImageView) view.findViewById(R.id.ivIcon);
			holder.label = (TextView) view.findViewById(R.id.tvName);

		    view.setTag(holder);
		}
		else {
			holder = (AppViewHolder) view.getTag();
		}

		ApplicationInfo entry = apps.get(position);

		holder.icon.setImageDrawable(entry.loadIcon(packageManager));
		holder.label.setText(entry.loadLabel(packageManager));

		return view;
	}

	private class AppViewHolder {

		ImageView icon;
		TextView label;
	}
}
