/*
 * Binds a list of string maps to a spinner, using the same single-TextView row for the closed
 * spinner and for its drop-down list.
 */
package com.it.taxiseguro.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/** Shows each row's "value" in the layout's TextView. */
public class CardSpinnerAdapter extends ArrayAdapter<HashMap<String, String>> {

	public CardSpinnerAdapter(Context context, int layout,
			List<HashMap<String, String>> list) {
		super(context, layout, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast needs layout to be a bare TextView; super first sets the map's toString, which
		// the next line overwrites, and a row without "value" shows empty.
		TextView view = (TextView) super.getView(position, convertView, parent);
		view.setText(getItem(position).get("value"));
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Reusing getView gives the drop-down rows the same layout and text as the closed spinner.
		return getView(position, convertView, parent);
	}
}
