/*
 * A serializable record for one app or statistics entry. Each constructor fills a different subset
 * of fields and leaves the rest at their defaults.
 */
package com.cytenix.chatoa4government.domain;

import java.io.Serializable;

public class AppEntity implements Serializable {
    public int section;//0:工作空间1:应用
    /**
     * title1 to title10 start as empty strings rather than null; title, name, url, processKey,
     * processDefId and version start as null.
     */
    public String title,name,url,processKey,processDefId,title1= "",title2= "",title3= "",
            title4= "",title5= "",title6= "",title7= "",title8= "",title9= "",
            title10= "",version;
    public int resId;
    public double count1,count2,count3,count4,count5,count6,count7,count8,count9,count10;
    public long count;
    public StatType statType;

    public AppEntity(int section,String title,String name,int resId){
        this.section=section;
        this.title=title;
        this.name=name;
        this.resId=resId;
    }

    public AppEntity(String title,int imgResId){
        this.name=title;
        // The int argument is kept in the long field count, not in resId.
        this.count=imgResId;
    }
    public AppEntity(String title, String title1,int resId1,String title2,int resId2,StatType statType){
        this.name=title;
        this.title1=title1;
        // The int arguments are widened into the double fields count1 and count2.
        this.count1=resId1;
        this.title2=title2;
        this.count2=resId2;
        this.statType=statType;
    }

    public enum StatType{
        //销售合同(累计)、销售合同(季报)、采购合同(累计)、采购合同(季报)、客户关怀、客户管理、基地管理、
        // 人事考核、财务审批、工程质检、供应商管理
        Sales,MySales,Purchases,MyPurchases,Customers,MyCustomers,
        Bases,Humans,Finances,Produces,Suppliers
    }
}
