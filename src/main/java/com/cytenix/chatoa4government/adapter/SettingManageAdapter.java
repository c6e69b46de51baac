/*
 * Shows AppEntity items as icon-and-name rows, reading counts, items and rows from its own appList
 * field rather than from ArrayAdapter's storage.
 */
package com.cytenix.chatoa4government.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.domain.AppEntity;

import java.util.List;

public class SettingManageAdapter extends ArrayAdapter<AppEntity> {

  private LayoutInflater inflater;
  private List<AppEntity> appList;

  public SettingManageAdapter(Context context, int resource, List<AppEntity> objects) {
    super(context, resource, objects);
    appList = objects;
    inflater = LayoutInflater.from(context);
  }

  /**
   * Empties the caller's list object in place, so that list is empty afterwards too.
   */
  public void clearAppList() {
    appList.clear();
    notifyDataSetChanged();
  }
  /**
   * Swaps the reference that getCount, getItem and getView read, so these methods stop reading the
   * list passed to the constructor.
   */
  public void setAppList(List<AppEntity> list) {
	       appList = list;
	       notifyDataSetChanged();
	 }


  @Override
  public int getViewTypeCount() {
    return 1;
  }

  @Override
  public int getItemViewType(int position) {
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      // Inflating with a null parent means the row root's layout params are not applied; no holder
      // is kept, so the views are looked up on every call.
      convertView = inflater.inflate(R.layout.row_application, null);
    }
    AppEntity entity = appList.get(position);
    ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
    avatar.setImageResource(entity.resId);
    TextView appName = (TextView) convertView.findViewById(R.id.name);
    appName.setText(entity.name);
    return convertView;
  }

  @Override
  public AppEntity getItem(int position) {
    return appList.get(position);
  }

  @Override
  public int getCount() {
    return appList.size();
  }

}
