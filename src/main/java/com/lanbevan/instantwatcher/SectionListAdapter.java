package com.lanbevan.instantwatcher;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows the wrapped adapter's items with a header row, naming the item's section, before each
 * item whose section differs from the one before it. A click on an item row is handed on with the
 * item's index in the wrapped adapter; header rows take no clicks.
 */
public class SectionListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;

    private final LayoutInflater inflater;
    private final SectionedMovieLazyAdapter linkedAdapter;
    // For each row, the index of its item in the wrapped adapter; a header row holds -1 - that
    // index, the item that its section starts with.
    private final ArrayList<Integer> rows = new ArrayList<Integer>();
    private AdapterView.OnItemClickListener linkedListener;

    public SectionListAdapter(LayoutInflater _inflater, SectionedMovieLazyAdapter _linkedAdapter) {
        inflater = _inflater;
        linkedAdapter = _linkedAdapter;
        linkedAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                updateRows();
                notifyDataSetChanged();
            }
        });
        updateRows();
    }

    private void updateRows() {
        rows.clear();
        String section = null;
        for (int i = 0; i < linkedAdapter.getCount(); i++) {
            String itemSection = linkedAdapter.getItem(i).section;
            if (!itemSection.equals(section)) {
                rows.add(-1 - i);
            }
            section = itemSection;
            rows.add(i);
        }
    }

    public int getCount() {
        return rows.size();
    }

    public Object getItem(int position) {
        return linkedAdapter.getItem(itemIndex(position));
    }

    public long getItemId(int position) {
        return position;
    }

    private int itemIndex(int position) {
        int row = rows.get(position);
        return row < 0 ? -1 - row : row;
    }

    private boolean isHeader(int position) {
        return rows.get(position) < 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isHeader(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isHeader(position)) {
            return linkedAdapter.getView(itemIndex(position), convertView, parent);
        }
        TextView header = (TextView) convertView;
        if (header == null) {
            header = (TextView) inflater.inflate(R.layout.section_header, parent, false);
        }
        header.setText(linkedAdapter.getItem(itemIndex(position)).section);
        return header;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        linkedListener = listener;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (linkedListener != null && !isHeader(position)) {
            linkedListener.onItemClick(parent, view, itemIndex(position), id);
        }
    }
}
