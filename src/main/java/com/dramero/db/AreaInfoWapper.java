/*
 * Reads a country, province, city and district hierarchy from a SQLite file named area.db and
 * returns its rows as id and name AreaInfo pairs. One shared instance from getInstance holds the
 * lazily opened database, and every query method reaches it through getDB. List methods return the
 * rows of one level filtered by the parent id and ordered by id, while the Info methods look up
 * one row by its own id. getCity and getAddress send seven listed province ids to the district
 * table instead of the city table. A disk-full error in any query starts a background call to the
 * SDK's disk-full handler, and the method returns whatever it had collected.
 */
package com.dramero.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;

import com.dramero.ChatSDK;
import com.dramero.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class AreaInfoWapper {
	/**
	 * Shared instance handed out by getInstance; it is null until first requested and again after
	 * clear.
	 */
	static private AreaInfoWapper instance = null;
	
	/**
	 * Table names used by the queries; each level's table points to its parent through the
	 * parent's id column, as province does through CountryID.
	 */
	final String COUNTRY_TABLE_NAME = "country";
	final String PROVINCE_TABLE_NAME = "province";
	final String CITY_TABLE_NAME = "city";
	final String DISTRICT_TABLE_NAME = "district";
	
	/**
	 * Set on the first getDB call and then reused by every query on this instance.
	 */
	private SQLiteDatabase db = null;	//城市区域数据库
	
	public AreaInfoWapper(){}
	/**
	 * Creates the instance on first use, so all callers share the same cached database handle
	 * until clear is called.
	 */
	static public AreaInfoWapper getInstance(){
		if (instance == null){
			instance = new AreaInfoWapper();
		}
		return instance;
	}
	/**
	 * Dropping the instance makes the next getInstance build a new one, which opens the database
	 * again on its first query.
	 */
	static public void clear(){
		instance = null;
	}
	
	public SQLiteDatabase getDB(){
		if (db != null){
			return db;
		}
		// The area directory string is joined directly to the file name; openOrCreate means a
		// missing file gives an empty database, whose queries then fail and are caught below.
		db = SQLiteDatabase.openOrCreateDatabase(FileUtils.getExistOrCreateAreaDir() + "area.db", null);
		return db;
	}
	
	
	//////////////////////////////////////////数据库操作//////////////////////////////////////////////

    public List<AreaInfo> getCountry() {
        // Returns every country ordered by CountryId; an empty list can mean no rows, or a query
        // that failed.
        List<AreaInfo> list = new ArrayList<AreaInfo>();
        SQLiteDatabase db = getDB();
        if (db == null)
            return list;

        try {
            // The projection order fixes the cursor indices read below: 0 is the id and 1 is the
            // name.
            Cursor cu = db.query(COUNTRY_TABLE_NAME, new String[] { "CountryId", "CountryName" }, null, null, null, null, "CountryId", null );
            while(cu.moveToNext()) {
                AreaInfo region = new AreaInfo();
                region.areaId = cu.getString( 0 );
                region.areaName = cu.getString( 1 );
                list.add(region);
            }
            cu.close();
        } catch(SQLiteFullException e){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ChatSDK.Instance().toDoDiskFull();
                }
            }).start();
        } catch(Throwable e) {
            // Any other failure is only logged, so callers see the same result as for an empty
            // table.
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Looks up one country by id and returns null when no row matches; if several rows share the
     * id, the loop keeps the last one.
     */
    public AreaInfo getCountryInfo(String countryId) {
        AreaInfo region = null;
        SQLiteDatabase db = getDB();
        if (db == null)
            return region;

        try {
            Cursor cu = db.query(COUNTRY_TABLE_NAME, new String[] { "CountryId","CountryName" }, "CountryId=?", new String[] { countryId }, null, null, null, null);
            while(cu.moveToNext()) {
                region = new AreaInfo();
                region.areaId = cu.getString( 0 );
                region.areaName = cu.getString( 1 );
            }
            cu.close();
        } catch(SQLiteFullException e){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ChatSDK.Instance().toDoDiskFull();
                }
            }).start();
        } catch(Throwable e) {
            e.printStackTrace();
        }
        return region;
    }

    /**
     * Provinces of one country, matched on CountryID and ordered by ProvinceID.
     */
    public List<AreaInfo> getProvince(String countryId) {
        List<AreaInfo> list = new ArrayList<AreaInfo>();
        SQLiteDatabase db = getDB();
        if (db == null)
            return list;

        try {
            Cursor cu = db.query(PROVINCE_TABLE_NAME, new String[] { "ProvinceID", "ProvinceName" }, "CountryID = ?", new String[] { countryId }, null, null, "ProvinceID", null );
            while(cu.moveToNext()) {
                AreaInfo region = new AreaInfo();
                region.areaId = cu.getString( 0 );
                region.areaName = cu.getString( 1 );
                list.add(region);
            }
            cu.close();
        } catch(SQLiteFullException e){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ChatSDK.Instance().toDoDiskFull();
                }
            }).start();
        } catch(Throwable e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Builds "country province city" from the three ids and stops at the first level that is not
     * found; for example, a known country named A with an unknown province gives "A " with its
     * trailing space, and an unknown country gives "".
     */
    public String getAddress(String country, String province, String city) {
        String addr = "";
        try {
            AreaInfo areaInfo = getCountryInfo(country);
            if (areaInfo == null) {
                return addr;
            }
            addr += areaInfo.areaName + " ";

            AreaInfo provinceInfo = getProvinceInfo(province);
            if (provinceInfo == null) {
                return addr;
            }
            addr += provinceInfo.areaName + " ";

            AreaInfo cityInfo = null;
            // For province ids 1, 2, 9, 22, 32, 33 and 34 the city id is looked up in the district
            // table, matching getCity, which lists districts for those provinces; every other
            // province uses the city table.
            if (province.equals("1")) {
                cityInfo = getAreaInfo(city);
            } else if (province.equals("2")) {
                cityInfo = getAreaInfo(city);
            } else if (province.equals("9")) {
                cityInfo = getAreaInfo(city);
            } else if (province.equals("22")) {
                cityInfo = getAreaInfo(city);
            } else if (province.equals("32")) {
                cityInfo = getAreaInfo(city);
            } else if (province.equals("33")) {
                cityInfo = getAreaInfo(city);
            } else if (province.equals("34")) {
                cityInfo = getAreaInfo(city);
            } else {
                cityInfo = getCityInfo(city);
            }

            if (cityInfo == null) {
                return addr;
            }
            addr += cityInfo.areaName;
        }catch(SQLiteFullException e){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ChatSDK.Instance().toDoDiskFull();
                }
            }).start();
        }catch(Throwable t){

        }

        // Any other failure, such as a null province reaching equals, also ends here and returns
        // the address built so far.
        return addr;
    }

    /**
     * Looks up one province by its own id; null when absent, and the last row wins when the id
     * repeats.
     */
    public AreaInfo getProvinceInfo(String province) {
        AreaInfo item = null;
        SQLiteDatabase db = getDB();
        if (db == null)
            return item;

        try {
            Cursor cu = db.query(PROVINCE_TABLE_NAME, new String[] { "ProvinceID", "ProvinceName"}, "ProvinceID = ?", new String[] { province }, null, null, null, null);
            while(cu.moveToNext()) {
                item = new AreaInfo();
                item.areaId = cu.getString( 0 );
                item.areaName = cu.getString( 1 );
            }
            cu.close();
        } catch(SQLiteFullException e){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ChatSDK.Instance().toDoDiskFull();
                }
            }).start();
        } catch(Throwable e) {
            e.printStackTrace();
        }
        return item;
    }

    public List<AreaInfo> getCity(String province) {
        // province must not be null: equals is called on it before any try block, so a null throws
        // straight to the caller.
        if (province.equals("1")) {
            return getArea("1");
        } else if (province.equals("2")) {
            // Provinces "1" and "2" use their own id as the city id, while the other listed
            // provinces map to a fixed one, e.g. "9" returns the districts of city "73".
            return getArea("2");
        } else if (province.equals("9")) {
            return getArea("73");
        } else if (province.equals("22")) {
            return getArea("234");
        } else if (province.equals("32")) {
            return getArea("343");
        } else if (province.equals("33")) {
            return getArea("344");
        } else if (province.equals("34")) {
            return getArea("345");
        }

        // Only provinces outside the list above reach this point, and they get their cities
        // ordered by CityID.
        List<AreaInfo> list = new ArrayList<AreaInfo>();
        SQLiteDatabase db = getDB();
        if (db == null)
            return list;

        try {
            Cursor cu = db.query(CITY_TABLE_NAME, new String[] { "CityID", "CityName" }, "ProvinceID = ?", new String[] { province }, null, null, "CityID", null );
            while(cu.moveToNext()) {
                AreaInfo region = new AreaInfo();
                region.areaId = cu.getString( 0 );
                region.areaName = cu.getString( 1 );
                list.add(region);
            }
            cu.close();
        } catch(SQLiteFullException e){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ChatSDK.Instance().toDoDiskFull();
                }
            }).start();
        } catch(Throwable e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Looks up one city by its own CityID; null when absent, and the last row wins when the id
     * repeats.
     */
    public AreaInfo getCityInfo(String city) {
        AreaInfo item = null;
        SQLiteDatabase db = getDB();
        if (db == null)
            return item;

        try {
            Cursor cu = db.query(CITY_TABLE_NAME, new String[] { "CityID", "CityName"}, "CityID = ?", new String[] { city }, null, null, null, null);
            while(cu.moveToNext()) {
                item = new AreaInfo();
                item.areaId = cu.getString( 0 );
                item.areaName = cu.getString( 1 );
            }
            cu.close();
        } catch(SQLiteFullException e){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ChatSDK.Instance().toDoDiskFull();
                }
            }).start();
        } catch(Throwable e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Districts whose CityID matches, ordered by DistrictID; getCity also calls this with the
     * fixed city ids above.
     */
    public List<AreaInfo> getArea(String city) {
        List<AreaInfo> list = new ArrayList<AreaInfo>();
        SQLiteDatabase db = getDB();
        if (db == null)
            return list;

        try {
            Cursor cu = db.query(DISTRICT_TABLE_NAME, new String[] { "DistrictID", "DistrictName" }, "CityID = ?", new String[] { city }, null, null, "DistrictID", null );
            while(cu.moveToNext()) {
                AreaInfo region = new AreaInfo();
                region.areaId = cu.getString( 0 );
                region.areaName = cu.getString( 1 );
                list.add(region);
            }
            cu.close();
        } catch(SQLiteFullException e){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ChatSDK.Instance().toDoDiskFull();
                }
            }).start();
        } catch(Throwable e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Looks up one district by its own DistrictID; getAddress uses it as the city level for the
     * listed provinces.
     */
    public AreaInfo getAreaInfo(String area) {
        AreaInfo item = null;
        SQLiteDatabase db = getDB();
        if (db == null)
            return item;

        try {
            Cursor cu = db.query(DISTRICT_TABLE_NAME, new String[] { "DistrictID", "DistrictName" }, "DistrictID = ?", new String[] { area }, null, null, null, null);
            while(cu.moveToNext()) {
                item = new AreaInfo();
                item.areaId = cu.getString( 0 );
                item.areaName = cu.getString( 1 );
            }
            cu.close();
        } catch(SQLiteFullException e){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ChatSDK.Instance().toDoDiskFull();
                }
            }).start();
        } catch(Throwable e) {
            e.printStackTrace();
        }
        return item;
    }

	/**
	 * One row of any level, filled from the two selected columns, with both values read through
	 * getString.
	 */
	public class AreaInfo {
		public String areaId;
		public String areaName;

		/** The name, as the address wheels show it. */
		@Override
		public String toString() {
			return areaName;
		}
	}
}
