/*
 * Holds a list option's name, subtitle and selected flag as public, mutable fields.
 */
package ph.zennolix.calculatorvault;

public class ListOption {
	public ListOption(String n, boolean sel, String sub) {
		this.name = n;
		this.selected = sel;
		this.subtitle = sub;
	}

	public String name;
	public boolean selected;
	public String subtitle;
}
