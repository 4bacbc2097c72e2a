// A stand-in for HeaderViewGridLayoutManager (com.donkingliang.headerviewadapter.layoutmanager),
// written from its callers: a GridLayoutManager that gives the HeaderViewAdapter's header and
// footer views the full width (all spans) and every wrapped item one span.
package com.donkingliang.headerviewadapter.layoutmanager;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

import com.donkingliang.headerviewadapter.adapter.HeaderViewAdapter;

public class HeaderViewGridLayoutManager extends GridLayoutManager {

    public HeaderViewGridLayoutManager(Context context, int spanCount, final HeaderViewAdapter adapter) {
        super(context, spanCount);
        setSpanSizeLookup(new SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.isHeaderOrFooter(position) ? getSpanCount() : 1;
            }
        });
    }
}
