package com.dramero;

/**
 * Selects which set of records a search covers.
 */
public enum SearchType {
    SEARCH_NEWFRIEND,//搜索新的朋友
    SEARCH_NEWGROUP, //搜索新的群组
    SEARCH_ALLNEW,   //搜索所有
    SEARCH_CONTACT,  //搜索联系人
    SEARCH_GROUP,    //搜素组
    SEARCH_FRIEND_HISTORY, //搜索朋友历史记录
    SEARCH_GROUP_HISTORY,  //搜索群组历史记录
    SEARCH_AllHISTORY,   //搜索所有历史记录
    SEARCH_WORKRING,     //搜索流程
    SEARCH_ALL;            //搜索所有
}
