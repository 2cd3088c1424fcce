/*
 * Each layout change runs onContentChanged, which takes the new list, wires its empty view and
 * click listener, and reapplies the remembered adapter. Clicks go through one shared listener to
 * onListItemClick, which subclasses override.
 */
package de.fenvomex.motorfm;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * An AppCompatActivity with the list handling of ListActivity. The list is the layout's view with
 * the id android.R.id.list; every setContentView looks it up again and hands it the current
 * adapter. Before the first setContentView, getListView returns a plain ListView that is not
 * shown.
 */
public class MyListActivity extends AppCompatActivity {

	private ListView mList;

	private ListAdapter mAdapter;

	private final AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The cast holds because this listener is only ever attached to ListViews.
			onListItemClick((ListView) parent, v, position, id);
		}
	};

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		View list = findViewById(android.R.id.list);
		// instanceof also fails on null, so a layout without such a list keeps the previous mList.
		if (list instanceof ListView) {
			mList = (ListView) list;
			View empty = findViewById(android.R.id.empty);
			if (empty != null) {
				mList.setEmptyView(empty);
			}
			mList.setOnItemClickListener(mOnClickListener);
			if (mAdapter != null) {
				mList.setAdapter(mAdapter);
			}
		}
	}

	public ListView getListView() {
		// Created lazily so setListAdapter works before any layout is set; onContentChanged later
		// replaces it with the layout's list.
		if (mList == null) {
			mList = new ListView(this);
			mList.setId(android.R.id.list);
			mList.setOnItemClickListener(mOnClickListener);
			if (mAdapter != null) {
				mList.setAdapter(mAdapter);
			}
		}
		return mList;
	}

	public void setListAdapter(ListAdapter adapter) {
		mAdapter = adapter;
		// Goes through getListView so a list exists even before setContentView.
		getListView().setAdapter(adapter);
	}

	public ListAdapter getListAdapter() {
		return mAdapter;
	}

	/**
	 * Called when a row of the list is clicked. Does nothing here.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
	}
}
