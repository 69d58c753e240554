/*
 * Holds one listed app's label, icon and package name, plus a checked flag that starts false and
 * changes only through setChecked.
 */
package com.lantavia.smartbattery.core;

import android.graphics.drawable.Drawable;

public class AppEntry {

	private String label;
	private Drawable icon;
	private String packageName;
	private boolean checked;
	
	/**
	 * Leaves every field null or false, so each getter returns null or false until the other
	 * constructor is used.
	 */
	public AppEntry() {
		
	}
	
	public AppEntry(String label, Drawable icon, String packageName) {
		super();
		this.label = label;
		this.icon = icon;
		this.packageName = packageName;
		this.checked = false;
	}

	public String getLabel() {
		return label;
	}

	public Drawable getIcon() {
		return icon;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isChecked() {
		return checked;
	}
	
}
