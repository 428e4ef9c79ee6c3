/*
 * Holds a title, a subtitle and an optional Drawable icon for one item. All three start null, are
 * filled through setters, and are never checked.
 */
package com.lorridex.misrecetas;

import android.graphics.drawable.Drawable;

class DrawerItem
{
	private String subtitle;
	private String title;
	private Drawable icon;
	
	DrawerItem()
	{
		icon=null;		
	} 

	public Drawable getIcon() {
		return icon;
	}

	String getSubtitle() {
		return subtitle;
	}

	public String getTitle() {
		return title;
	}	
	
	public void setIcon(Drawable d)
	{
		icon = d;
	}
	
	void setSubtitle(String s)
	{
		subtitle = s;
	}

	public void setTitle(String t)
	{
		title = t;
	}	
}
