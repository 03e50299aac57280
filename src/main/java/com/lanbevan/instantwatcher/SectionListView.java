package com.lanbevan.instantwatcher;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list that layout main_section holds; SectionListAdapter gives it its header and title rows.
 */
public class SectionListView extends ListView {

    public SectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
