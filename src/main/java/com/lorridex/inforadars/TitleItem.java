/*
 * Plain data holder for a title and a description; TitleAdapter shows only the title.
 */
package com.lorridex.inforadars;

class TitleItem
{
	private String	title;
	private String	description;

	String getTitle()
	{
		return title;
	}

	String getDescription()
	{
		return description;
	}

	void setTitle(String title)
	{
		this.title = title;
	}

	void setDescription(String description)
	{
		this.description = description;
	}
}
