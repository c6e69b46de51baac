/*
 * Lists variables as a label plus an editable field and writes what the user types back into the
 * VarEntity objects of varList, so the list passed in holds the edited values. Each bind stores
 * the row position as the EditText id and adds a text watcher that reads that id to find the
 * entity to update.
 */
package com.cytenix.chatoa4government.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.domain.VarEntity;

import java.util.List;

public class VarAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Context mContext;
    private List<VarEntity> varList;
    private ListView listView;

    private static class ViewHolder {
        TextView varTitle;
        EditText varValue;
    }

    public VarAdapter(Context context, List<VarEntity> data, ListView listView) {
        mContext = context;
        varList = data;
        this.listView = listView;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the backing list without notifying; callers must call notifyDataSetChanged for the
     * list view to use it.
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
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_var, null);
            holder.varTitle = (TextView) convertView.findViewById(R.id.tv_var_label);
            holder.varValue = (EditText) convertView.findViewById(R.id.et_var_value);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final VarEntity entity = varList.get(position);
        holder.varTitle.setText(entity.VAR_NAME);
        // Records the row's current position on the EditText before its text is set, because recycled
        // rows are rebound to other positions and setText runs the watchers added on earlier binds.
        holder.varValue.setId(position);
        // VAR_ISDESCRIPTION must be non-null, since equals is called on it. Both branches set the
        // same text and hint and differ only in whether the field accepts input.
        if(entity.VAR_ISDESCRIPTION.equals("1")){  //固定值
            holder.varValue.setEnabled(false);
            holder.varValue.setText(entity.VAR_VALUE);
            holder.varValue.setHint(entity.VAR_DESCRIPTION);
        }else{
            holder.varValue.setEnabled(true);
            holder.varValue.setText(entity.VAR_VALUE);
            holder.varValue.setHint(entity.VAR_DESCRIPTION);
        }
        final ViewHolder textHolder = holder;
        //设置监听事件
        holder.varValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This local position is read when the text changes, so it follows whichever row
                // the field is bound to at that moment.
                int position = textHolder.varValue.getId();
                varList.get(position).VAR_VALUE = textHolder.varValue.getText().toString().trim();
            }
        });

        return convertView;
    }
}
