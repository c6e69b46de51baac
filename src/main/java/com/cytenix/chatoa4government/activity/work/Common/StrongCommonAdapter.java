/*
 * Turns the shared list of AnyCellEntity rows into list item views, with one cell layout per row
 * type. getView reuses a recycled view only when its ViewHolder was built for the same type.
 * Otherwise it inflates the matching layout and caches its child views in a new holder. It then
 * fills just the holder fields that type uses. For picture types it shows a default picture before
 * handing the image address to the Universal Image Loader. The list object belongs to the caller,
 * so changes the caller makes to it are what getCount and getView see.
 */
package com.cytenix.chatoa4government.activity.work.Common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cytenix.chatoa4government.R;

import java.util.List;

public class StrongCommonAdapter extends BaseAdapter {

    private Context mContext;

    private ListView listView;
    /**
     * Public so the fragment can read entries by position; it is the same object the constructor
     * received, not a copy.
     */
    public List<AnyCellEntity> strongList;

    public StrongCommonAdapter(Context context, List<AnyCellEntity> strongList, ListView listView) {
        mContext = context;
        this.strongList = strongList;
        this.listView = listView;
    }

    @Override
    public int getCount() {
        return strongList.size();
    }

    /**
     * Offsets by one: position 0 yields null and position n yields entry n-1, so for a list of 3,
     * getItem(3) is the last entry. getView does not use this offset and reads entry position
     * directly.
     */
    @Override
    public AnyCellEntity getItem(int position) {
        if (position == 0) {
            return null;
        }
        return strongList.get(position - 1);
    }

    /**
     * Every row reports id 0.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        // A new view is built when nothing is recycled or the recycled row was built for another
        // type. Its layout and holder fields come
        // from this row's type. Holder fields the layout lacks stay null.
        if (convertView == null
                || ((ViewHolder) convertView.getTag()).cellType != strongList.get(position).type) {
            // inflate the layout matching the cell type
            switch (strongList.get(position).type) {
                // Each branch sets a ViewHolder tag on the new view, which the reuse check casts
                // on the next call, so any added layout must do the same.
                case Word: {
                    viewHolder = new ViewHolder();
                    // Inflating with a null parent means the root's layout_ attributes are not
                    // applied.
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.work_common_word_cell, null);
                    viewHolder.content = (TextView) convertView.findViewById(R.id.content);
                    convertView.setTag(viewHolder);
                }
                break;
                case PicWord_H: {
                    viewHolder = new ViewHolder();
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.work_common_pic_word_cell, null);
                    viewHolder.content = (TextView) convertView.findViewById(R.id.content);
                    viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
                    convertView.setTag(viewHolder);
                }
                break;
                case WordPic_H: {
                    viewHolder = new ViewHolder();
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.work_common_word_pic_cell, null);
                    viewHolder.content = (TextView) convertView.findViewById(R.id.content);
                    viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
                    convertView.setTag(viewHolder);
                }
                break;
                case PicWord_V: {
                    viewHolder = new ViewHolder();
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.work_common_picword_v_cell, null);
                    viewHolder.content = (TextView) convertView.findViewById(R.id.content);
                    viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
                    convertView.setTag(viewHolder);
                }
                break;
                case Pic2Word: {
                    viewHolder = new ViewHolder();
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.work_common_pic_doubleword_cell, null);
                    // The title fields are bound to ids content1 and content2 in this layout, not
                    // to a content view.
                    viewHolder.title1 = (TextView) convertView.findViewById(R.id.content1);
                    viewHolder.title2 = (TextView) convertView.findViewById(R.id.content2);
                    viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
                    convertView.setTag(viewHolder);
                }
                break;
                case Pic3Word: {
                    viewHolder = new ViewHolder();
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.work_common_pic_hv_word_cell, null);
                    // Here title1 and title2 come from hcontent1 and hcontent2 and content comes
                    // from vcontent, so layouts for this type must use these ids.
                    viewHolder.title1 = (TextView) convertView.findViewById(R.id.hcontent1);
                    viewHolder.title2 = (TextView) convertView.findViewById(R.id.hcontent2);
                    viewHolder.content = (TextView) convertView.findViewById(R.id.vcontent);
                    viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
                    convertView.setTag(viewHolder);
                }
                break;
                case Pic3Word_ext: {
                    viewHolder = new ViewHolder();
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.work_common_pic_hvword_ext_cell, null);
                    viewHolder.title1 = (TextView) convertView.findViewById(R.id.hcontent1);
                    viewHolder.title2 = (TextView) convertView.findViewById(R.id.hcontent2);
                    viewHolder.content = (TextView) convertView.findViewById(R.id.vcontent);
                    viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
                    viewHolder.time = (TextView) convertView.findViewById(R.id.time);
                    convertView.setTag(viewHolder);
                }
                break;
                default: {
                    viewHolder = new ViewHolder();
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.work_common_word_cell, null);
                    viewHolder.content = (TextView) convertView.findViewById(R.id.content);
                    convertView.setTag(viewHolder);
                }
                break;
            }
            // Recorded only for newly built holders; recycled ones already carry the type that
            // made them, and this is what the reuse check compares.
            viewHolder.cellType = strongList.get(position).type;
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        //显示cell
        switch (strongList.get(position).type) {
            // Word rows show only content; their title, time, tag and url fields are not drawn.
            case Word: {
                viewHolder.content.setText(strongList.get(position).content);
            }
            break;
            case PicWord_H: {
                viewHolder.content.setText(strongList.get(position).content);
                // The default picture is set first, so a recycled view never keeps the previous
                // row's picture while the new one loads or when this row has no image.
                viewHolder.image.setImageResource(R.drawable.default_image);
                // image must be non-null for picture types, as equals is called on it; an empty
                // string leaves the default picture.
                if (!strongList.get(position).image.equals("")) {
                    viewHolder.image.setTag(position);
                    // The loader fetches the address off the main thread and sets the picture on
                    // this view when it is ready.
                    ImageLoader.getInstance().displayImage(strongList.get(position).image, viewHolder.image);
                }
            }
            break;
            case WordPic_H: {
                viewHolder.content.setText(strongList.get(position).content);
                viewHolder.image.setImageResource(R.drawable.default_image);
                if (!strongList.get(position).image.equals("")) {
                    viewHolder.image.setTag(position);
                    ImageLoader.getInstance().displayImage(strongList.get(position).image, viewHolder.image);
                }
            }
            break;
            case PicWord_V: {
                viewHolder.content.setText(strongList.get(position).content);
                viewHolder.image.setImageResource(R.drawable.default_image);
                if (!strongList.get(position).image.equals("")) {
                    viewHolder.image.setTag(position);
                    ImageLoader.getInstance().displayImage(strongList.get(position).image, viewHolder.image);
                }
            }
            break;
            case Pic2Word: {
                // Pic2Word rows draw title1 and title2 instead of content.
                viewHolder.title1.setText(strongList.get(position).title1);
                viewHolder.title2.setText(strongList.get(position).title2);
                viewHolder.image.setImageResource(R.drawable.default_image);
                if (!strongList.get(position).image.equals("")) {
                    viewHolder.image.setTag(position);
                    ImageLoader.getInstance().displayImage(strongList.get(position).image, viewHolder.image);
                }
            }
            break;

            case Pic3Word: {
                viewHolder.title1.setText(strongList.get(position).title1);
                viewHolder.title2.setText(strongList.get(position).title2);
                viewHolder.content.setText(strongList.get(position).content);
                viewHolder.image.setImageResource(R.drawable.default_image);
                if (!strongList.get(position).image.equals("")) {
                    viewHolder.image.setTag(position);
                    ImageLoader.getInstance().displayImage(strongList.get(position).image, viewHolder.image);
                }
            }
            break;
            case Pic3Word_ext: {
                viewHolder.title1.setText(strongList.get(position).title1);
                viewHolder.title2.setText(strongList.get(position).title2);
                viewHolder.content.setText(strongList.get(position).content);
                viewHolder.image.setImageResource(R.drawable.default_image);
                if (!strongList.get(position).image.equals("")) {
                    viewHolder.image.setTag(position);
                    ImageLoader.getInstance().displayImage(strongList.get(position).image, viewHolder.image);
                }
                // Time is filled last and only for Pic3Word_ext, whose holder alone has a time
                // view.
                viewHolder.time.setText(strongList.get(position).time);
            }
            break;
        }

        // The returned view is either the reused one or the freshly inflated one, and its tag is
        // always a holder matching the row's type.
        return convertView;
    }

    /**
     * Caches one row's child views so getView skips findViewById on reuse. cellType holds the
     * AnyType the views were built for and is compared by identity.
     */
    private static class ViewHolder {
        public ImageView image;
        public TextView title1;
        public TextView title2;
        public TextView content;
        public TextView time;
        public Object cellType;
    }
}
