/*
 * A plain holder for a friend's profile fields, all stored as strings.
 */
package com.cytenix.chatoa4government.domain;

public class FriendInfo {
    public String headUrl,bgUrl,name,countryId,provinceId,cityId,sex,sign,mobile;
}
