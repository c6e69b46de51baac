/*
 * Adapter behind the workflow list screen: it holds all items plus a finished list and an
 * unfinished list, and the selected tab (curStatus) decides which list getItem and getCount read.
 * setShowItem loads the lists, and getView builds every row from scratch, filling fields according
 * to the item's type string. MyFilter searches the copyAppItems snapshot by the creator's nickname
 * from ChatSDK. publishResults then refills all three lists in place. The notiyfyByFilter flag
 * stops the overridden notifyDataSetChanged from copying those filtered results back into the
 * snapshot.
 */
package com.cytenix.chatoa4government.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dramero.ChatSDK;
import com.dramero.User;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.domain.WorkFlowListItem;
import com.cytenix.chatoa4government.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkFlowListAdapter extends ArrayAdapter<WorkFlowListItem> {
	/**
	 * Rows shown on the ALL tab. setShowItem and publishResults clear and refill this object in
	 * place, so getItem keeps reading the same list.
	 */
	private List<WorkFlowListItem> appItems = new ArrayList<WorkFlowListItem>();
	/**
	 * Snapshot that the filter searches and that an empty query returns. notifyDataSetChanged
	 * re-copies it from appItems unless the call comes from the filter. setShowItem appends to it
	 * without clearing it first.
	 */
	List<WorkFlowListItem> copyAppItems= new ArrayList<WorkFlowListItem>();
	/**
	 * Items whose isFinish() is true. Rebuilt from appItems by setShowItem and publishResults.
	 */
	private List<WorkFlowListItem> executedItems = new ArrayList<WorkFlowListItem>();
	/**
	 * Items whose isFinish() is false. Rebuilt alongside executedItems, so the two always split
	 * appItems between them.
	 */
	private List<WorkFlowListItem> executingItems = new ArrayList<WorkFlowListItem>();
	/**
	 * Selects the list that getItem and getCount use. It starts at ALL, so a new adapter shows
	 * every item.
	 */
	private AppStatus curStatus = AppStatus.ALL;
	private LayoutInflater layoutInflater;
	private Context ctx;
	/**
	 * True only while publishResults calls notifyDataSetChanged, so the snapshot is not
	 * overwritten by the filtered rows.
	 */
	private boolean notiyfyByFilter;
	
	/**
	 * Created lazily on the first getFilter call and reused after that.
	 */
	private MyFilter myFilter;

	/**
	 * ALL reads appItems, EXECUTED reads executedItems and EXECUTING reads executingItems.
	 */
	public enum AppStatus {
		ALL, EXECUTED, EXECUTING
	}

	/**
	 * The list handed to super is kept by ArrayAdapter, but the overridden getItem and getCount
	 * read only the private lists filled by setShowItem.
	 */
	public WorkFlowListAdapter(Context context, List<WorkFlowListItem> list) {
		super(context, 0, list);
		ctx = context;
		// setShowItem must run before any filter is made. getFilter hands copyAppItems to MyFilter,
		// so that list object is what gets searched.
		setShowItem(list);
		layoutInflater = LayoutInflater.from(context);
	}

	/**
	 * Maps leave sub-type codes to display names for leave rows. A code missing from the map makes
	 * get return null, and getView then shows the raw code instead.
	 */
	@SuppressWarnings("serial")
	private Map<String,String> leaveTypeMap=new HashMap<String, String>(){
		{
			put("nj","年假");
			put("tx","调休");
			put("bj","病假");
			put("shij","事假");
			put("syj","生育假");
			put("hj","婚假");
			put("gsj","工伤假");
			put("sangj","丧假");
		}
	};

	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        // A null parent means the root's layout parameters from the XML are not applied against
        // the list.
        view = layoutInflater.inflate(R.layout.workflow_list_item, null);
        holder = new ViewHolder();
        holder.tvCreateTime = (TextView) view.findViewById(R.id.tv_app_item_create_time);
        holder.tvCreateWeek = (TextView) view.findViewById(R.id.tv_app_item_create_week);
        holder.tvTitle = (TextView) view.findViewById(R.id.tv_app_item_title);
        holder.tvType= (TextView) view.findViewById(R.id.tv_app_item_typetitile);
        holder.tvTypeDesc = (TextView) view.findViewById(R.id.tv_app_item_type);
        holder.tvStart = (TextView) view.findViewById(R.id.tv_app_item_origin);
        holder.tvSpace = (TextView) view.findViewById(R.id.tv_app_item_space);
        holder.tvDest = (TextView) view.findViewById(R.id.tv_app_item_destination);
        holder.tvStartAddr = (TextView) view.findViewById(R.id.tv_app_item_originaddr);
        holder.tvSpaceAddr = (TextView) view.findViewById(R.id.tv_app_item_spaceaddr);
        holder.tvDestAddr = (TextView) view.findViewById(R.id.tv_app_item_destinationaddr);
        holder.tvCostOrDay= (TextView) view.findViewById(R.id.tv_app_item_costorday);
        holder.tvCost = (TextView) view.findViewById(R.id.tv_app_item_cost);
        holder.tvCreator = (TextView) view.findViewById(R.id.tv_app_item_approver);
        holder.tvStatus = (TextView) view.findViewById(R.id.tv_app_item_status);
        holder.rl_app_item_addr = (RelativeLayout) view.findViewById(R.id.rl_app_item_addr);

        view.setTag(holder);
        // Uses the tab-aware getItem, so the position counts within the current tab's list. An
        // index past that list throws rather than returning null.
        WorkFlowListItem item = getItem(position);
        if(item==null)
        	return view;
        long createTime = item.getCreateTime();
        holder.tvCreateTime.setText(StringUtils.dateString(createTime));
        holder.tvCreateWeek.setText(getWeek(createTime));
        // The branches compare typeId with equals on the item's value, so a null typeId throws
        // here. Reimbursement rows show the sub-type name, and the cost with a yuan suffix, e.g. a
        // cost of 120 shows as "120元".
        if(item.getTypeId().equals("报销流程")){
        	holder.tvType.setVisibility(View.VISIBLE);
        	holder.tvTypeDesc.setVisibility(View.VISIBLE);
            holder.tvTypeDesc.setText(item.getSubTypeName());
            holder.tvTitle.setVisibility(View.VISIBLE);
            holder.tvTitle.setText(item.getTitle());
            holder.tvSpace.setVisibility(View.INVISIBLE);
            holder.tvCostOrDay.setVisibility(View.VISIBLE);
            holder.tvCostOrDay.setText(item.getCost()+"元");
            
        }else if(item.getTypeId().equals("加班流程")){
        	holder.tvType.setVisibility(View.GONE);
        	holder.tvTypeDesc.setVisibility(View.GONE);
            holder.tvTitle.setVisibility(View.VISIBLE);
            holder.tvTitle.setText(item.getTitle());
            holder.tvCostOrDay.setVisibility(View.VISIBLE);
            holder.tvCostOrDay.setText(item.getCost()+"天");
            holder.tvStart.setText(StringUtils.timeString(item.getStartTime()));
            holder.tvDest.setText(StringUtils.timeString(item.getEndTime()));
        }else if(item.getTypeId().equals("请假流程")){
        	holder.tvType.setVisibility(View.VISIBLE);
        	holder.tvTypeDesc.setVisibility(View.VISIBLE);
        	String typeStr=leaveTypeMap.get(item.getSubTypeId());
            holder.tvTypeDesc.setText(StringUtils.isEmpty(typeStr)?item.getSubTypeId():typeStr);
            holder.tvTitle.setVisibility(View.VISIBLE);
            holder.tvTitle.setText(item.getTitle());
            holder.tvCostOrDay.setVisibility(View.VISIBLE);
            holder.tvCostOrDay.setText(item.getCost()+"天");
            holder.tvStart.setText(StringUtils.timeString(item.getStartTime()));
            holder.tvDest.setText(StringUtils.timeString(item.getEndTime()));
        }else if(item.getTypeId().equals("补卡流程")){
        	holder.tvType.setVisibility(View.GONE);
        	holder.tvTypeDesc.setVisibility(View.GONE);
            holder.tvTitle.setVisibility(View.VISIBLE);
            holder.tvTitle.setText(item.getTitle());
            holder.tvCostOrDay.setVisibility(View.INVISIBLE);
            holder.tvStart.setText(StringUtils.timeString(item.getStartTime()));
            holder.tvDest.setText(StringUtils.timeString(item.getEndTime()));
        }else if(item.getTypeId().equals("出差流程")){
        	holder.tvType.setVisibility(View.GONE);
        	holder.tvTypeDesc.setVisibility(View.GONE);
            holder.tvTitle.setVisibility(View.VISIBLE);
            holder.tvTitle.setText(item.getTitle());
            holder.tvStart.setText(StringUtils.timeString(item.getStartTime()));
            holder.tvDest.setText(StringUtils.timeString(item.getEndTime()));
            holder.rl_app_item_addr.setVisibility(View.VISIBLE);
            holder.tvStartAddr.setText(item.getStartAddress());
            holder.tvDestAddr.setText(item.getDestAddress());
            holder.tvCost.setVisibility(View.VISIBLE);
            holder.tvCost.setText(item.getCost()+"元");
        }
        else if(item.getTypeId().equals("通用流程")){
        	//通用流程
        	holder.tvType.setVisibility(View.GONE);
        	// This branch and each plain type after it, through the payment type, show only the
        	// title and hide every optional field, just like the final else.
        	holder.tvTypeDesc.setVisibility(View.GONE);
            holder.tvTitle.setVisibility(View.VISIBLE);
            holder.tvTitle.setText(item.getTitle());
            holder.tvStart.setVisibility(View.GONE);
            holder.tvDest.setVisibility(View.GONE);
            holder.tvSpace.setVisibility(View.GONE);
            holder.rl_app_item_addr.setVisibility(View.GONE);
            holder.tvStartAddr.setVisibility(View.GONE);
            holder.tvDestAddr.setVisibility(View.GONE);
            holder.tvCost.setVisibility(View.GONE);
        }
        else if(item.getTypeId().equals("发文流程")){
        	//发文流程
        	holder.tvType.setVisibility(View.GONE);
        	holder.tvTypeDesc.setVisibility(View.GONE);
         	holder.tvTitle.setVisibility(View.VISIBLE);
         	holder.tvTitle.setText(item.getTitle());
         	holder.tvStart.setVisibility(View.GONE);
         	holder.tvDest.setVisibility(View.GONE);
         	holder.tvSpace.setVisibility(View.GONE);
         	holder.rl_app_item_addr.setVisibility(View.GONE);
         	holder.tvStartAddr.setVisibility(View.GONE);
         	holder.tvDestAddr.setVisibility(View.GONE);
         	holder.tvCost.setVisibility(View.GONE);
         } 
        else if(item.getTypeId().equals("文件审批流程")){
        	//文件审批流程
        	holder.tvType.setVisibility(View.GONE);
        	holder.tvTypeDesc.setVisibility(View.GONE);
            holder.tvTitle.setVisibility(View.VISIBLE);
            holder.tvTitle.setText(item.getTitle());
            holder.tvStart.setVisibility(View.GONE);
            holder.tvDest.setVisibility(View.GONE);
            holder.tvSpace.setVisibility(View.GONE);
            holder.rl_app_item_addr.setVisibility(View.GONE);
            holder.tvStartAddr.setVisibility(View.GONE);
            holder.tvDestAddr.setVisibility(View.GONE);
            holder.tvCost.setVisibility(View.GONE);
        }
        else if(item.getTypeId().equals("文件办理流程")){
        	//文件办理流程
        	holder.tvType.setVisibility(View.GONE);
        	holder.tvTypeDesc.setVisibility(View.GONE);
            holder.tvTitle.setVisibility(View.VISIBLE);
            holder.tvTitle.setText(item.getTitle());
            holder.tvStart.setVisibility(View.GONE);
            holder.tvDest.setVisibility(View.GONE);
            holder.tvSpace.setVisibility(View.GONE);
            holder.rl_app_item_addr.setVisibility(View.GONE);
            holder.tvStartAddr.setVisibility(View.GONE);
            holder.tvDestAddr.setVisibility(View.GONE);
            holder.tvCost.setVisibility(View.GONE);
        }
        else if(item.getTypeId().equals("招聘申请流程")){
        	//招聘申请流程
        	holder.tvType.setVisibility(View.GONE);
        	holder.tvTypeDesc.setVisibility(View.GONE);
            holder.tvTitle.setVisibility(View.VISIBLE);
            holder.tvTitle.setText(item.getTitle());
            holder.tvStart.setVisibility(View.GONE);
            holder.tvDest.setVisibility(View.GONE);
            holder.tvSpace.setVisibility(View.GONE);
            holder.rl_app_item_addr.setVisibility(View.GONE);
            holder.tvStartAddr.setVisibility(View.GONE);
            holder.tvDestAddr.setVisibility(View.GONE);
            holder.tvCost.setVisibility(View.GONE);
        }
        else if(item.getTypeId().equals("入职流程")){
        	//入职流程
        	holder.tvType.setVisibility(View.GONE);
        	holder.tvTypeDesc.setVisibility(View.GONE);
            holder.tvTitle.setVisibility(View.VISIBLE);
            holder.tvTitle.setText(item.getTitle());
            holder.tvStart.setVisibility(View.GONE);
            holder.tvDest.setVisibility(View.GONE);
            holder.tvSpace.setVisibility(View.GONE);
            holder.rl_app_item_addr.setVisibility(View.GONE);
            holder.tvStartAddr.setVisibility(View.GONE);
            holder.tvDestAddr.setVisibility(View.GONE);
            holder.tvCost.setVisibility(View.GONE);
        }else if(item.getTypeId().equals("转正申请流程")){
        	//转正申请流程
        	holder.tvType.setVisibility(View.GONE);
        	holder.tvTypeDesc.setVisibility(View.GONE);
            holder.tvTitle.setVisibility(View.VISIBLE);
            holder.tvTitle.setText(item.getTitle());
            holder.tvStart.setVisibility(View.GONE);
            holder.tvDest.setVisibility(View.GONE);
            holder.tvSpace.setVisibility(View.GONE);
            holder.rl_app_item_addr.setVisibility(View.GONE);
            holder.tvStartAddr.setVisibility(View.GONE);
            holder.tvDestAddr.setVisibility(View.GONE);
            holder.tvCost.setVisibility(View.GONE);
        }else if(item.getTypeId().equals("离职流程")){
        	//离职流程
        	holder.tvType.setVisibility(View.GONE);
        	holder.tvTypeDesc.setVisibility(View.GONE);
            holder.tvTitle.setVisibility(View.VISIBLE);
            holder.tvTitle.setText(item.getTitle());
            holder.tvStart.setVisibility(View.GONE);
            holder.tvDest.setVisibility(View.GONE);
            holder.tvSpace.setVisibility(View.GONE);
            holder.rl_app_item_addr.setVisibility(View.GONE);
            holder.tvStartAddr.setVisibility(View.GONE);
            holder.tvDestAddr.setVisibility(View.GONE);
            holder.tvCost.setVisibility(View.GONE);
        }else if(item.getTypeId().equals("调岗流程")){
        	//调岗流程
        	holder.tvType.setVisibility(View.GONE);
        	holder.tvTypeDesc.setVisibility(View.GONE);
            holder.tvTitle.setVisibility(View.VISIBLE);
            holder.tvTitle.setText(item.getTitle());
            holder.tvStart.setVisibility(View.GONE);
            holder.tvDest.setVisibility(View.GONE);
            holder.tvSpace.setVisibility(View.GONE);
            holder.rl_app_item_addr.setVisibility(View.GONE);
            holder.tvStartAddr.setVisibility(View.GONE);
            holder.tvDestAddr.setVisibility(View.GONE);
            holder.tvCost.setVisibility(View.GONE);
        }else if(item.getTypeId().equals("用印流程")){
        	//用印流程
        	holder.tvType.setVisibility(View.GONE);
        	holder.tvTypeDesc.setVisibility(View.GONE);
            holder.tvTitle.setVisibility(View.VISIBLE);
            holder.tvTitle.setText(item.getTitle());
            holder.tvStart.setVisibility(View.GONE);
            holder.tvDest.setVisibility(View.GONE);
            holder.tvSpace.setVisibility(View.GONE);
            holder.rl_app_item_addr.setVisibility(View.GONE);
            holder.tvStartAddr.setVisibility(View.GONE);
            holder.tvDestAddr.setVisibility(View.GONE);
            holder.tvCost.setVisibility(View.GONE);
        }
        else if(item.getTypeId().equals("开具流程")){
        	//开具流程
        	holder.tvType.setVisibility(View.GONE);
        	holder.tvTypeDesc.setVisibility(View.GONE);
            holder.tvTitle.setVisibility(View.VISIBLE);
            holder.tvTitle.setText(item.getTitle());
            holder.tvStart.setVisibility(View.GONE);
            holder.tvDest.setVisibility(View.GONE);
            holder.tvSpace.setVisibility(View.GONE);
            holder.rl_app_item_addr.setVisibility(View.GONE);
            holder.tvStartAddr.setVisibility(View.GONE);
            holder.tvDestAddr.setVisibility(View.GONE);
            holder.tvCost.setVisibility(View.GONE);
        }else if(item.getTypeId().equals("付款流程")){
        	//付款流程
        	holder.tvType.setVisibility(View.GONE);
        	holder.tvTypeDesc.setVisibility(View.GONE);
            holder.tvTitle.setVisibility(View.VISIBLE);
            holder.tvTitle.setText(item.getTitle());
            holder.tvStart.setVisibility(View.GONE);
            holder.tvDest.setVisibility(View.GONE);
            holder.tvSpace.setVisibility(View.GONE);
            holder.rl_app_item_addr.setVisibility(View.GONE);
            holder.tvStartAddr.setVisibility(View.GONE);
            holder.tvDestAddr.setVisibility(View.GONE);
            holder.tvCost.setVisibility(View.GONE);
        }
        else if(item.getTypeId().equals("通用模板流程")){
        	//通用模板流程
           	
        	if(item.getSubTypeId().equals("1")){
        		//1职称评定流程
        		holder.tvTitle.setVisibility(View.VISIBLE);
                holder.tvTitle.setText("职称评定流程");
        		holder.tvType.setVisibility(View.VISIBLE);
                holder.tvType.setText("职称名称:"+item.getTitle());
                holder.tvTypeDesc.setVisibility(View.VISIBLE);
                holder.tvTypeDesc.setText("(说明:"+item.getDescription()+")");
                holder.tvStart.setVisibility(View.GONE);
                holder.tvDest.setVisibility(View.GONE);
                holder.tvSpace.setVisibility(View.GONE);
                holder.rl_app_item_addr.setVisibility(View.GONE);
                holder.tvStartAddr.setVisibility(View.GONE);
                holder.tvDestAddr.setVisibility(View.GONE);
                holder.tvCost.setVisibility(View.GONE);
        		
        	}else if(item.getSubTypeId().equals("2")){
        		// Sub-types "2" and "3" are laid out the same way as the plain types.
        		holder.tvType.setVisibility(View.GONE);
            	holder.tvTypeDesc.setVisibility(View.GONE);
                holder.tvTitle.setVisibility(View.VISIBLE);
                holder.tvTitle.setText(item.getTitle());
                holder.tvStart.setVisibility(View.GONE);
                holder.tvDest.setVisibility(View.GONE);
                holder.tvSpace.setVisibility(View.GONE);
                holder.rl_app_item_addr.setVisibility(View.GONE);
                holder.tvStartAddr.setVisibility(View.GONE);
                holder.tvDestAddr.setVisibility(View.GONE);
                holder.tvCost.setVisibility(View.GONE);
        	}else if(item.getSubTypeId().equals("3")){
        		holder.tvType.setVisibility(View.GONE);
            	holder.tvTypeDesc.setVisibility(View.GONE);
                holder.tvTitle.setVisibility(View.VISIBLE);
                holder.tvTitle.setText(item.getTitle());
                holder.tvStart.setVisibility(View.GONE);
                holder.tvDest.setVisibility(View.GONE);
                holder.tvSpace.setVisibility(View.GONE);
                holder.rl_app_item_addr.setVisibility(View.GONE);
                holder.tvStartAddr.setVisibility(View.GONE);
                holder.tvDestAddr.setVisibility(View.GONE);
                holder.tvCost.setVisibility(View.GONE);
        	}

        }
        else{
        	// Any type string not matched above falls back to a title-only row.
        	holder.tvType.setVisibility(View.GONE);
        	holder.tvTypeDesc.setVisibility(View.GONE);
            holder.tvTitle.setVisibility(View.VISIBLE);
            holder.tvTitle.setText(item.getTitle());
            holder.tvStart.setVisibility(View.GONE);
            holder.tvDest.setVisibility(View.GONE);
            holder.tvSpace.setVisibility(View.GONE);
            holder.rl_app_item_addr.setVisibility(View.GONE);
            holder.tvStartAddr.setVisibility(View.GONE);
            holder.tvDestAddr.setVisibility(View.GONE);
            holder.tvCost.setVisibility(View.GONE);
        }
        
        // The creator's nickname comes from ChatSDK. If no user is found, the raw creator id is
        // shown instead.
        User user=ChatSDK.Instance().getUserByUserId(item.getCreateUserId());
        if(user!=null){
        	 holder.tvCreator.setText("发起人—"+user.getNick());
        }else{
			holder.tvCreator.setText("发起人—"+item.getCreateUserId());
        }
       
        // The status label reads isAllFinish(), while the tab split uses isFinish(), so a row's
        // label and its tab come from two separate flags.
        holder.tvStatus.setText(item.isAllFinish()?"已完成":"执行中");
        return view;
    }

	
	  
	/**
	  * 根据时间戳得到星期
	  */
   private String getWeek(long time){
        // Calendar.getInstance uses the default time zone, so the weekday depends on the device
        // zone. For example, time 0 is Thursday 00:00 UTC and Thursday 08:00 in UTC+8, giving "周四"
        // in both.
        int week;
        String Week="周";
        Calendar c= Calendar.getInstance();
        c.setTimeInMillis(time);
        // DAY_OF_WEEK is always one of the seven constants handled below, so the result is always
        // "周" plus one character.
        week= c.get(Calendar.DAY_OF_WEEK);
        switch (week){
            case Calendar.SUNDAY:
                Week+="日";
                break;
            case Calendar.MONDAY:
                Week+="一";
                break;
            case Calendar.TUESDAY:
                Week+="二";
                break;
            case Calendar.WEDNESDAY:
                Week+="三";
                break;
            case Calendar.THURSDAY:
                Week+="四";
                break;
            case Calendar.FRIDAY:
                Week+="五";
                break;
            case Calendar.SATURDAY:
                Week+="六";
                break;
        }
        return Week;
    }
	
	@Override
	public WorkFlowListItem getItem(int position) {
		WorkFlowListItem item = null;
		// Only the list for the current tab is indexed. For example, with 3 finished and 2
		// unfinished items, position 2 is valid on EXECUTED but throws on EXECUTING.
		switch (curStatus) {
		case ALL:
			item = appItems.get(position);
			break;

		case EXECUTED:
			item =executedItems.get(position);
			break;

		case EXECUTING:
			item =executingItems.get(position);
			break;

		default:
			break;
		}
		return item;
	}

	@Override
	public int getCount() {
		int count = 0;
		switch (curStatus) {
		case ALL:
			// The lists start non-null; setApplicationItems is the only method that can set
			// appItems to null, and this guard makes getCount return 0 in that case.
			if (appItems == null) {
				return count;
			}
			count += appItems.size();
			break;

		case EXECUTED:
			if (executedItems == null) {
				return count;
			}
			count += executedItems.size();
			break;

		case EXECUTING:

			if (executingItems == null) {
				return count;
			}
			count += executingItems.size();
			break;

		default:
			break;
		}
		return count;
	}

	/**
	 * Replaces the ALL list by reference without rebuilding executedItems or executingItems and
	 * without notifying. A later publishResults then clears and refills the caller's own list
	 * object.
	 */
	public void setApplicationItems(List<WorkFlowListItem> list) {
		appItems = list;
	}
	
	/**
	 * Changing the tab also refreshes, without re-snapshotting appItems into copyAppItems.
	 */
	public void setCurStatus(AppStatus s) {
		// Calls the super version rather than this class's override, so the snapshot is left as it
		// is.
		curStatus = s;
		super.notifyDataSetChanged();
	}
	
	public void setShowItem(List<WorkFlowListItem> list){
		// All three lists are cleared before the empty check, so a null or empty input leaves
		// every tab empty while copyAppItems stays untouched.
		appItems.clear();
		executedItems.clear();
		executingItems.clear();
		if(list==null||list.isEmpty())
			return;
		appItems.addAll(list);
		copyAppItems.addAll(list);
		// Partitions by isFinish(). For example, three items whose flags are true, false, false
		// give 1 executed and 2 executing. No notify is issued here; callers must trigger the
		// refresh themselves.
		for(WorkFlowListItem item: list){
				if (item.isFinish()) {
					executedItems.add(item);
				} else {
					executingItems.add(item);
				}
		}
			
	}

	/**
	 * Attached as the row tag, but getView always inflates a new row and never reads the tag back.
	 */
	class ViewHolder {
		TextView tvCreateTime;
		TextView tvCreateWeek;
		TextView tvTitle;
		TextView tvType;
		TextView tvTypeDesc;
		TextView tvStart;
		TextView tvSpace;
		TextView tvDest;
		
		RelativeLayout rl_app_item_addr;
		TextView tvStartAddr;
		TextView tvSpaceAddr;
		TextView tvDestAddr;
		
		TextView tvCostOrDay;
		TextView tvCost;
		TextView tvCreator;
		TextView tvStatus;

	}

	@Override
	public long getItemId(int position) {
		// Ids are positions within the current tab's list, so they change when the tab or the
		// filter changes.
		return position;
	}
	
	
	@Override
	public Filter getFilter() {
		// The filter keeps the copyAppItems object itself. Because notifyDataSetChanged refills
		// that object in place, later searches see the refreshed snapshot.
		if(myFilter==null){
			myFilter=new MyFilter(copyAppItems);
		}
		return myFilter;
	}
	
	
	
	@Override
	public void notifyDataSetChanged() {
		// After a filter narrows appItems, an outside call to this method copies the filtered rows
		// into the snapshot, so later searches run over only those rows.
		super.notifyDataSetChanged();
		if(!notiyfyByFilter){
			copyAppItems.clear();
			copyAppItems.addAll(appItems);
		}
	}
	
	private class MyFilter extends Filter {
		/**
		 * Points at the same object as copyAppItems.
		 */
		List<WorkFlowListItem> mWorkFlowItemList = null;
		
		public MyFilter(List<WorkFlowListItem> mWorkFlowItemList) {
			super();
			this.mWorkFlowItemList = mWorkFlowItemList;
		}


		@Override
		protected synchronized FilterResults performFiltering(CharSequence constraint) {
			FilterResults result = new FilterResults();
			if (mWorkFlowItemList == null) {
				mWorkFlowItemList = new ArrayList<WorkFlowListItem>();
			}
			if (constraint == null || constraint.length() == 0) {
				result.values = copyAppItems;
				result.count = copyAppItems.size();
			} else {
				String prefixString = constraint.toString();
				final int count = mWorkFlowItemList.size();
				final ArrayList<WorkFlowListItem> searchItem = new ArrayList<WorkFlowListItem>();
				WorkFlowListItem user = null;
				String username = null;
				for (int i = 0; i < count; i++) {
					user = mWorkFlowItemList.get(i);
					username = "";
					// One ChatSDK lookup is made per item on each query. A missing user gives an
					// empty nickname, which never matches a non-empty query.
					User userinfo=ChatSDK.Instance().getUserByUserId(user.getCreateUserId());
					if(userinfo!=null)
						username =userinfo.getNick(); 
					// Matching is a case-sensitive prefix test on the whole nickname, then on each
					// space-separated word. For example, nickname "Li Ming" with query "Mi" fails
					// the whole-name test but matches the word "Ming".
					if (username.startsWith(prefixString)) {
						searchItem.add(user);
					} else {
						final String[] words = username.split(" ");
						final int wordCount = words.length;
						for (int k = 0; k < wordCount; k++) {
							if (words[k].startsWith(prefixString)) {
								searchItem.add(user);
								break;
							}
						}
					}
				}
				result.values = searchItem;
				result.count = searchItem.size();
			}
			return result;
		}
		@Override
		protected synchronized void publishResults(CharSequence constraint, FilterResults results) {
			
			// appItems is cleared and refilled in place rather than replaced. getItem keeps
			// pointing at the same list object, while a later query searches the copyAppItems
			// snapshot.
			appItems.clear();
			appItems.addAll((List<WorkFlowListItem>) results.values);
			executedItems.clear();
			executingItems.clear();
			for (WorkFlowListItem item : appItems) {
				if (item.isFinish()) {
					executedItems.add(item);
				} else {
					executingItems.add(item);
				}
			}
		
			// With results, the flag is raised around the notify so the snapshot keeps the full
			// list. With none, notifyDataSetInvalidated skips the override, so the snapshot is
			// kept as well.
			if (results.count > 0) {
				notiyfyByFilter=true;
				WorkFlowListAdapter.this.notifyDataSetChanged();
				notiyfyByFilter=false;
			} else {
				WorkFlowListAdapter.this.notifyDataSetInvalidated();
			}
		}
	}


	/**
	 * Any code other than 2, 3 or 4, e.g. 0 or 5, gets the default label.
	 */
	private String getStatusName(int code){
		//2：审核中           3：未通过          4：通过审核          其他: 已提交
		String name = "已提交";
		switch(code){
		case 2:
			name = "审核中";
			break;
		case 3:
			name = "未通过";
			break;
		case 4:
			name = "通过审核";
			break;
		default:
			break;
		}
		return name;
	}
}
