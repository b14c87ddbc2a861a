/*
 * List adapter that shows each IconItem of the given list as a row with a title and an icon.
 * getView keeps a recycled row's views in a holder stored as the view tag, so findViewById runs
 * only when a row is first inflated.
 */
package com.lorridex.inforadars;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorridex.inforadars.trial.R;

import java.util.ArrayList;

class IconTitleAdapter extends BaseAdapter
{
	static class IconTitleHolder
	{
		TextView	titleView;
		ImageView	iconView;
	}

	private final ArrayList			items;
	private final LayoutInflater	inflater;

	IconTitleAdapter(Context ctxt, ArrayList items)
	{
		this.items = items;
		inflater = LayoutInflater.from(ctxt);
	}

	@Override
	public int getCount()
	{
		return (items.size());
	}

	@Override
	public Object getItem(int i)
	{
		return (items.get(i));
	}

	@Override
	public long getItemId(int i)
	{
		// The position doubles as the item id.
		return (i);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup)
	{
		IconTitleHolder holder = null;

		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.listview_drawer, viewGroup, false);
			holder = new IconTitleHolder();
			holder.iconView = convertView.findViewById(R.id.ImgIcono);
			holder.titleView = convertView.findViewById(R.id.TxtTitulo);
			convertView.setTag(holder);
		}
		else
		{
			holder = (IconTitleHolder) convertView.getTag();
		}

		// Every element of the raw list must be an IconItem, or this cast throws
		// ClassCastException.
		holder.titleView.setText(((IconItem) items.get(position)).getTitle());
		holder.iconView.setImageResource(((IconItem) items.get(position)).getIconRes());

		return (convertView);
	}
}
