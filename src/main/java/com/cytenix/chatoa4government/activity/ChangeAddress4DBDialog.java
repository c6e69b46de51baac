/*
 * Province and city picker dialog built from two wheels backed by area data. initDatas loads every
 * province under parent id "0" and caches each province's city list by its id, and onCreate then
 * selects the first province and its cities. Turning the province wheel swaps in that province's
 * cities and resets the city wheel to its first row. Each wheel's listeners enlarge the text of
 * the selected row. The confirm button passes the current province and city ids to the registered
 * listener, and the dialog then closes.
 */
package com.cytenix.chatoa4government.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dramero.db.AreaInfoWapper;
import com.dramero.db.AreaInfoWapper.AreaInfo;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.wheelcontrol.adapter.AbstractWheelTextAdapter;
import com.cytenix.chatoa4government.activity.wheelcontrol.views.OnWheelChangedListener;
import com.cytenix.chatoa4government.activity.wheelcontrol.views.OnWheelScrollListener;
import com.cytenix.chatoa4government.activity.wheelcontrol.views.WheelView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 选择省市地址的对话框
 * 
 */
public class ChangeAddress4DBDialog extends Dialog implements
		android.view.View.OnClickListener {
	private WheelView wvProvince;
	private WheelView wvCitys;
	private View lyChangeAddress;
	private View lyChangeAddressChild;
	private TextView btnSure;
	private TextView btnCancel;

	/**
	 * Maps each province id to its city list; it is filled once in initDatas, so a province change
	 * needs no further lookup.
	 */
	private Map<String, ArrayList<AreaInfo>> mCitisDatasMap = new HashMap<String, ArrayList<AreaInfo>>();
	private ArrayList<AreaInfo> arrProvinces = new ArrayList<AreaInfo>();
	/**
	 * Shared with the city adapter, because initCitys clears and refills this same list in place.
	 */
	private ArrayList<AreaInfo> arrCitys = new ArrayList<AreaInfo>();
	private OnAddressCListener onAddressCListener;
	/**
	 * Current selection, kept in step with the wheels by getProvinceItem, getCityItem, initCitys
	 * and the change listeners, and read by onClick.
	 */
	private String strProvinceId = "";
	private int iPosProvicece = 0;
	private String strCityId = "";
	private int iPosCity = 0;
	/**
	 * Text sizes for the selected row and for the other rows, used by both adapters and by
	 * setTextviewSize.
	 */
	private int maxsize = 24;
	private int minsize = 14;
	private Context context;
	private AddressTextAdapter provinceAdapter;
	private AddressTextAdapter cityAdapter;

	public ChangeAddress4DBDialog(Context context) {
		super(context, R.style.ShareDialog);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_changeaddress);
		wvProvince = (WheelView) findViewById(R.id.wv_address_province);
		wvCitys = (WheelView) findViewById(R.id.wv_address_city);

		lyChangeAddress = findViewById(R.id.ly_myinfo_changeaddress);
		lyChangeAddressChild = findViewById(R.id.ly_myinfo_changeaddress_child);

		btnSure = (TextView) findViewById(R.id.btn_myinfo_sure);
		btnCancel = (TextView) findViewById(R.id.btn_myinfo_cancel);

		lyChangeAddress.setOnClickListener(this);
		lyChangeAddressChild.setOnClickListener(this);

		btnSure.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		initDatas();
		// getProvinceItem(0) both selects the first province and returns its index, so
		// strProvinceId is set before the city list is looked up below; with no provinces it
		// returns -1.
		provinceAdapter = new AddressTextAdapter(context, arrProvinces,
				getProvinceItem(0), maxsize, minsize);
		wvProvince.setVisibleItems(5);
		wvProvince.setViewAdapter(provinceAdapter);
		wvProvince.setCurrentItem(getProvinceItem(0));

		initCitys(mCitisDatasMap.get(strProvinceId));
		cityAdapter = new AddressTextAdapter(context, arrCitys,
				getCityItem(0), maxsize, minsize);
		wvCitys.setVisibleItems(5);
		wvCitys.setViewAdapter(cityAdapter);
		wvCitys.setCurrentItem(getCityItem(0));

		wvProvince.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				AreaInfo item = provinceAdapter.getItemText(wheel
						.getCurrentItem());
				strProvinceId = item.areaId;
				setTextviewSize(item.areaName, provinceAdapter);
				// A new city adapter is built each time because the item count and current row
				// change; initCitys has already set strCityId to the first city of the new list,
				// which matches row 0.
				ArrayList<AreaInfo> cityList = mCitisDatasMap
						.get(strProvinceId);
				initCitys(cityList);
				cityAdapter = new AddressTextAdapter(context, arrCitys, 0,
						maxsize, minsize);
				wvCitys.setVisibleItems(5);
				wvCitys.setViewAdapter(cityAdapter);
				wvCitys.setCurrentItem(0);
			}
		});

		wvProvince.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {

			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				AreaInfo item = provinceAdapter.getItemText(wheel
						.getCurrentItem());
				setTextviewSize(item.areaName, provinceAdapter);
			}
		});

		wvCitys.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				AreaInfo item = cityAdapter.getItemText(wheel
						.getCurrentItem());
				strCityId = item.areaId;
				setTextviewSize(item.areaName, cityAdapter);
			}
		});
		wvCitys.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {

			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				AreaInfo item = cityAdapter.getItemText(wheel
						.getCurrentItem());
				setTextviewSize(item.areaName, cityAdapter);
			}
		});
	}

	public void setTextviewSize(String curriteItemText, AddressTextAdapter adapter) {
		ArrayList<View> arrayList = adapter.getTestViews();
		int size = arrayList.size();
		for (int i = 0; i < size; i++) {
			TextView textvew = (TextView) arrayList.get(i);
			// Only views whose text equals the given name get the large size; e.g. with rows A, B,
			// C and name B, B becomes 24 and A and C become 14.
			if (curriteItemText.equals(textvew.getText().toString())) {
				textvew.setTextSize(maxsize);
			} else {
				textvew.setTextSize(minsize);
			}
		}
	}

	/**
	 * @param onAddressCListener
	 *            the onAddressCListener to set
	 */
	public void setAddresskListener(OnAddressCListener onAddressCListener) {
		this.onAddressCListener = onAddressCListener;
	}

	@Override
	public void onClick(View arg0) {
		// Confirm reports the ids and then dismisses; cancel and a tap on the outer layout only
		// dismiss.
		if (arg0 == this.btnSure) {
			if (null != this.onAddressCListener) {
				onAddressCListener.onClick(strProvinceId, strCityId);
			}
		} else if (arg0 == this.btnCancel) {

		} else if (arg0 == this.lyChangeAddressChild) {
			// Taps inside the inner panel are consumed so they do not close the dialog.
			return;
		}
		dismiss();
	}

	private void initDatas() {
		AreaInfo item = null;
		ArrayList<AreaInfo> arrCity = null;
		arrProvinces = (ArrayList<AreaInfo>) AreaInfoWapper.getInstance().getProvince("0");
		for (int i = 0; i < arrProvinces.size(); ++i) {
			item = arrProvinces.get(i);
			arrCity = (ArrayList<AreaInfo>) AreaInfoWapper.getInstance().getCity(item.areaId);
			mCitisDatasMap.put(item.areaId, arrCity);
		}
	}

	public void initCitys(ArrayList<AreaInfo> city) {
		if (null != city) {
			arrCitys.clear();
			arrCitys.addAll(city);
		} else {
			// When the province has no list, the cities of province id "1" are used instead.
			city = mCitisDatasMap.get("1");
			arrCitys.clear();
			arrCitys.addAll(city);
		}
		// strCityId follows the first city, so a confirm without touching the city wheel still
		// reports a city from the list on screen.
		if (null != arrCitys && arrCitys.size() > 0) {
			strCityId = arrCitys.get(0).areaId;
		}
	}

	/**
	 * Null or empty values leave the current ids unchanged.
	 */
	public void setAddress(String strProvinceId, String strCity) {
		if (null != strProvinceId && strProvinceId.length() > 0) {
			this.strProvinceId = strProvinceId;
		}
		if (null != strCity && strCity.length() > 0) {
			this.strCityId = strCity;
		}
	}

	public int getProvinceItem(int index) {
		int size = arrProvinces.size();
		// An out-of-range index returns -1 and leaves the selection untouched; e.g. index 5 with 3
		// provinces.
		if (index < 0 || index >= size) {
			return -1;
		}
		AreaInfo item = arrProvinces.get(index);
		strProvinceId = item.areaId;
		iPosProvicece = index;
		return index;
	}

	public int getCityItem(int index) {
		int size = arrCitys.size();
		if (index < 0 || index >= size) {
			return -1;
		}
		AreaInfo item = arrCitys.get(index);
		strCityId = item.areaId;
		iPosCity = index;
		return index;
	}

	public interface OnAddressCListener {
		public void onClick(String strProvince, String strCity);
	}
	/**
	 * Feeds AreaInfo rows to a wheel; getItemText returns the whole AreaInfo, so the listeners
	 * read areaId and areaName from it.
	 */
	private class AddressTextAdapter extends AbstractWheelTextAdapter {
		ArrayList<AreaInfo> list;

		protected AddressTextAdapter(Context context,
				ArrayList<AreaInfo> list, int currentItem, int maxsize, int minsize) {
			super(context, R.layout.item_address_change, 0, currentItem,
					maxsize, minsize);
			this.list = list;
			setItemTextResource(R.id.tempValue);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			return super.getItem(index, cachedView, parent);
		}

		@Override
		public int getItemsCount() {
			return list.size();
		}

		@Override
		protected AreaInfo getItemText(int index) {
			return list.get(index);
		}
	}
}
