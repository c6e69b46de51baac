/*
 * Shows variables read-only as name and value pairs from varList, recycling row views through a
 * ViewHolder kept in each view's tag.
 */
package com.cytenix.chatoa4government.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.domain.VarEntity;

import java.util.List;

public class VarViewAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Context mContext;
    private List<VarEntity> varList;
    private ListView listView;

    public VarViewAdapter(Context context, List<VarEntity> data, ListView listView) {
        mContext = context;
        varList = data;
        this.listView = listView;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Swaps the backing list without refreshing; call notifyDataSetChanged afterwards so getCount
     * and getView use the new list.
     */
    public void setList(List<VarEntity> list) {
        this.varList = list;
    }

    @Override
    public int getCount() {
        return varList.size();
    }

    @Override
    public VarEntity getItem(int position) {
        return varList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is passed; both texts are set on every
        // bind, so no earlier row's values remain.
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_varview, null);
            holder.varTitle = (TextView) convertView.findViewById(R.id.tv_var_label);
            holder.varValue = (TextView) convertView.findViewById(R.id.tv_var_value);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final VarEntity entity = varList.get(position);
        holder.varTitle.setText(entity.VAR_NAME);
        holder.varValue.setText(entity.VAR_VALUE);
        return convertView;
    }

    private static class ViewHolder {
        TextView varTitle;
        TextView varValue;
    }

}
