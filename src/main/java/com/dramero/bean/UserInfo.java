/*
 * Bean for a user's post, holding its text, timestamps, image list, praises and message sets. The
 * position methods treat msgSets as one list made by concatenating each set's messages in order.
 */
package com.dramero.bean;

import java.util.ArrayList;
import java.util.List;

public class UserInfo {
	private String talkId;
	private String time;
	private String updateTime;
	private String name;
	private String talk;
	private String id;
	private String imgUrl;
	private List<UserImgs> ui = new ArrayList<>();
	private List<MsgSet> msgSets = new ArrayList<>();
	public List<Praise> praises = new ArrayList<>();
	
	public String getTalkId() {
		return talkId;
	}
	public void setTalkId(String talkId) {
		this.talkId = talkId;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getTalk() {
		return talk;
	}
	public void setTalk(String talk) {
		this.talk = talk;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	public String getImgUrl() {
		return imgUrl;
	}
	public void setImgurl(String url) {
		this.imgUrl = url;
	}
	public  List<UserImgs> getUi() {
		return ui;
	}

	
	/**
	 * Joins each image's urls with commas: two entries "a" and "b" give "a,b", and an empty list
	 * gives "".
	 */
	public String getUiString() {
		String uis = "";
		for(int i = 0 ; i < ui.size(); i++){
			if(i == 0){
				uis = ui.get(i).getUrls();
			}else{
				uis += "," + ui.get(i).getUrls();
			}
		}
		return uis;
	}

	public void setUi(  List<UserImgs> ui) {
		this.ui = ui;
	}
	
	public List<MsgSet> getMsgSets(){
		return msgSets;
	}
	
	/**
	 * Walks the sets, keeping start as the flat index of the current set's first message. Example:
	 * with sets of sizes 3 and 2, pos 4 skips the first set (start becomes 3) and returns index 1
	 * of the second. A negative or too-large pos returns null.
	 */
	public Msg getPos(int pos){
		int start = 0;
		for(int i = 0; i < msgSets.size(); i++){
			if(pos < start)	return null;
			if(pos >= start && pos < start + msgSets.get(i).getMsgs().size()){
				return msgSets.get(i).getMsgs().get(pos - start);
			}
			start += msgSets.get(i).getMsgs().size();
		}
		return null;
	}
	
	/**
	 * Uses the same flat indexing as getPos; an out-of-range pos removes nothing.
	 */
	public void removePos(int pos){
		int start = 0;
		for(int i = 0; i < msgSets.size(); i++){
			if(pos < start)	return ;
			if(pos >= start && pos < start + msgSets.get(i).getMsgs().size()){
				msgSets.get(i).getMsgs().remove(pos - start);
				return ;
			}
			start += msgSets.get(i).getMsgs().size();
		}
	}
	/**
	 * Returns the set containing pos; a negative pos gives null, while a pos past the end falls
	 * back to the last set, which needs msgSets to be non-empty.
	 */
	public List<Msg> getPosListMsg(int pos){
		int start = 0;
		for(int i = 0; i < msgSets.size(); i++){
			if(pos < start)	return null;
			if(pos >= start && pos < start + msgSets.get(i).getMsgs().size()){
				return msgSets.get(i).getMsgs();
			}
			start += msgSets.get(i).getMsgs().size();
		}
		return msgSets.get(msgSets.size()-1).getMsgs();
	}
	
	public void setMsgSets(List<MsgSet> msgSets) {
		this.msgSets = msgSets;
	}
}
