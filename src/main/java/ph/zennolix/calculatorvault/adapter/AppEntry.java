package ph.zennolix.calculatorvault.adapter;

import android.content.Context;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * Representation of a application installed
 *
 */
public class AppEntry implements Comparable<AppEntry> {

	// ATTRIBUTES

	private final PackageItemInfo info;
	private Drawable icon;
	public boolean selected = true;  // selection state
	public String title;             // application name
	public final String packageName; // application's package identification
	public final int priority;       // sorting priority

	// CONSTRUCTORS

	public AppEntry(String title, PackageItemInfo info, int priority) {
		this.title = title;
		this.info = info;
		this.packageName = info.packageName;
		this.priority = priority;
	}
	
	public AppEntry(String title, int priority) {
		this.title = title;
		this.info = null;
		this.packageName = "";
		this.priority = priority;
	}

	// GETTERS

	/**
	 * Gets the Drawable icon for the respective app, this will be retrieved once
	 * @param pm the PackageManager instance used to load the icon
	 * @return the app's icon
	 */
	public Drawable getIcon(PackageManager pm) {

		// The icon is loaded once and cached; entries without package info return null.
		if(icon == null){
			if(info == null)
				return null;
			icon = info.loadIcon(pm);
		}

		return icon;
	}

	/**
	 * Gets the label name
	 * @param pm the PackageManager instance used to retrieve the name once
	 * @return the app's name
	 */
	public String getLabel(PackageManager pm) {

		// A null title is filled from the package label once; for entries made without package
		// info this would throw.
		if(title == null)
			title = (String) info.loadLabel(pm);

		return title;
	}

	// METHODS

	/**
	 * It is used to see if this app has a valid PackageName or if is inserted manually
	 * @return true if a package name is set, false otherwise
	 */
	public boolean hasPackageName() {
		// Entries made with the title-only constructor have an empty package name and return
		// false.
		return packageName != null && packageName.length() > 0;
	}
	
	public void setIconFromResource(Context context, int resourceId){
		this.icon = context.getResources().getDrawable(resourceId);
	}
	
	/**
	 * Entries with a package compare by package name, entries without one compare by title; the
	 * two kinds are never equal.
	 */
	@Override
    public final boolean equals(Object o) {
    	if(o == null){
    		return false;
    	}
    	if(!(o instanceof AppEntry)){
    		return false;
    	}
    	
    	AppEntry otherAppEntry = (AppEntry)o;
    	if(hasPackageName() != otherAppEntry.hasPackageName()){
    		return false;
    	}
    	
    	if(!hasPackageName()){
    		return this.title != null && this.title.equals(otherAppEntry.title);
    	}
    	
    	return this.packageName != null && this.packageName.equals(otherAppEntry.packageName);
    }

	/**
	 * Uses the same key as equals, with a prefix so a package name and a title with the same text
	 * hash differently.
	 */
	@Override
	public int hashCode() {
		if(hasPackageName()){
			return ("bypkgname" + packageName).hashCode();
		}
		else{
			return ("bytitle" + title).hashCode();
		}
	}

	/**
	 * Compares priority between objects and sort by it. If the same, selected first, then by name.
	 */
	@Override
	public int compareTo(AppEntry another) {
		//Higher priority first
		if(priority != another.priority){
			// Larger priority sorts first, for example 5 before 2.
			return another.priority - priority;
		}

		//Selected first
		if(selected != another.selected)
			return selected ? -1 : 1;

		//If everything equal, sort by title
		if(title != null && another.title != null)
			return title.compareTo(another.title);

		// Equal priority and selection with a null title counts as equal.
		return 0;
	}
}
