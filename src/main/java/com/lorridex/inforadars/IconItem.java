/*
 * Plain data holder that pairs a drawable resource id with a title for IconTitleAdapter rows.
 */
package com.lorridex.inforadars;

class IconItem
{
	private int		iconRes;
	private String	title;

	int getIconRes()
	{
		return iconRes;
	}

	String getTitle()
	{
		return title;
	}

	void setIconRes(int iconRes)
	{
		this.iconRes = iconRes;
	}

	void setTitle(String title)
	{
		this.title = title;
	}
}
