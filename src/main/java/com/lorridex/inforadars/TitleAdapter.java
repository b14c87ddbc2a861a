/*
 * List adapter that shows each TitleItem of the given list as a single-text row, showing only its
 * title. A recycled row keeps its TextView in a holder set as the view tag, so the lookup happens
 * only when the row is inflated.
 */
package com.lorridex.inforadars;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorridex.inforadars.trial.R;

import java.util.ArrayList;

class TitleAdapter extends BaseAdapter
{
	static class TitleHolder
	{
		TextView	titleView;
	}

	private final ArrayList			items;
	private final LayoutInflater	inflater;

	TitleAdapter(Context ctxt, ArrayList items)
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
		return (i);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup)
	{
		TitleHolder holder = null;

		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.listview_dialog_gdpr, viewGroup, false);
			holder = new TitleHolder();
			holder.titleView = convertView.findViewById(R.id.Titulo);
			convertView.setTag(holder);
		}
		else
		{
			holder = (TitleHolder) convertView.getTag();
		}

		// Every element must be a TitleItem, or this cast throws ClassCastException.
		holder.titleView.setText(((TitleItem) items.get(position)).getTitle());

		return (convertView);
	}
}
