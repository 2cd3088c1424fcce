/*
 * A plain holder whose public fields DrawerItemCustomAdapter reads directly when it binds a row.
 */
package de.fenvomex.motorfm;

/**
 * One channel entry of the drawer: icon resource and name.
 */
public class ObjectDrawerItem {

	public int icon;
	public String name;

	public ObjectDrawerItem(int icon, String name) {
		this.icon = icon;
		this.name = name;
	}
}
