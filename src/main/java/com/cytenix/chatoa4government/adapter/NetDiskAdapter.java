/*
 * Uses WorkFlowAdapter's tile layout and behaviour unchanged, for a separate set of AppEntity
 * tiles.
 */
package com.cytenix.chatoa4government.adapter;

import android.content.Context;
import android.widget.GridView;

import com.cytenix.chatoa4government.domain.AppEntity;

import java.util.List;

/**
 * The tiles of the net-disk and order-supervision grids: each AppEntity's icon and name, grouped by section
 * like the workflow launcher's tiles.
 */
public class NetDiskAdapter extends WorkFlowAdapter {

    public NetDiskAdapter(Context context, List<AppEntity> data, GridView gridView) {
        super(context, data, gridView);
    }
}
