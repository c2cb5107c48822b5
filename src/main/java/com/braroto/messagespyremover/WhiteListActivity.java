/*
 * Splits the stored whitelist on commas into a list that an ArrayAdapter shows. A tap takes the
 * entry at that position out, joins the rest again and stores the result at once.
 */
package com.braroto.messagespyremover;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the whitelisted apps. Tapping an entry removes it from the whitelist, so that app can be
 * reported again.
 */
public class WhiteListActivity extends ListActivity {

	private List<String> entries;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Whitelist: tap an app to remove it");
		entries = new ArrayList<String>();
		// Splitting "Spy (com.spy),Notes (com.notes)," yields those two entries; the length check
		// drops empty pieces, such as the one an empty whitelist gives.
		for (String entry : Prefs.getWhiteList(this).split(",")) {
			if (entry.length() > 0) {
				entries.add(entry);
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter wraps this same list, so removing from it and then calling
		// notifyDataSetChanged updates the view.
		String removed = entries.remove(position);
		// The stored form is "Label (package)," for each entry.
		StringBuilder whiteList = new StringBuilder();
		for (String entry : entries) {
			whiteList.append(entry).append(",");
		}
		Prefs.setWhiteList(this, whiteList.toString());
		Toast.makeText(this, removed + " removed from the Whitelist", Toast.LENGTH_LONG).show();
		((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
	}
}
