/*
 * Shows app entries as fixed-size icon-and-name cells in a grid and supplies section headers
 * through StickyGridHeadersSimpleAdapter. Each cell's header id is its entity's section, and the
 * header view takes its text from the title of the entity at the given position, so entries
 * sharing a section should carry the same title.
 */
package com.cytenix.chatoa4government.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.domain.AppEntity;
import com.cytenix.chatoa4government.utils.DisplayUtil;
import com.cytenix.chatoa4government.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.List;

public class WorkFlowAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
    private LayoutInflater mInflater;
    private Context mContext;
    private List<AppEntity> imageList;
    private GridView gridView;

    private static class ViewHolder {
        ImageView image;
        TextView name;
    }

    public static class HeaderViewHolder {
        public TextView mTextView;
    }

    public WorkFlowAdapter(Context context, List<AppEntity> data, GridView gridView) {
        mContext = context;
        imageList = data;
        this.gridView = gridView;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the list without a refresh; call notifyDataSetChanged afterwards.
     */
    public void setList(List<AppEntity> list) {
        this.imageList = list;
    }

    @Override
    public int getCount() {
        return imageList.size();
    }

    @Override
    public AppEntity getItem(int position) {
        return imageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Only newly inflated cells get layout params, a square whose sides are
            // DisplayUtil.dip2px(mContext, 100); recycled cells keep the params set when they were
            // created.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.appitem, null);
            AbsListView.LayoutParams param = new AbsListView.LayoutParams(
                    DisplayUtil.dip2px(mContext, 100),
                    DisplayUtil.dip2px(mContext, 100));
            convertView.setLayoutParams(param);
            holder.image = (ImageView) convertView.findViewById(R.id.img_app_item);
            holder.name = (TextView) convertView.findViewById(R.id.txt_app_item);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AppEntity entity = imageList.get(position);
        holder.image.setImageResource(entity.resId);
        holder.name.setText(entity.name);
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // The section value widened to long; positions with equal sections return the same id.
        return imageList.get(position).section;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            // Inflated against the parent without attaching, so the parent's layout params apply
            // to the header view.
            convertView = mInflater.inflate(R.layout.gridview_header, parent, false);
            holder.mTextView = (TextView) convertView.findViewById(R.id.header);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        String headerText = imageList.get(position).title;
        holder.mTextView.setText(headerText);
        return convertView;
    }

}
