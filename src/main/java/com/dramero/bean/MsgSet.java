package com.dramero.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 一组评论（Msg）。
 */
public class MsgSet {
	/**
	 * Starts empty, so getMsgs returns null only if setMsgs was given null.
	 */
	private List<Msg> msgs = new ArrayList<>();

	public List<Msg> getMsgs() {
		return msgs;
	}

	public void setMsgs(List<Msg> msgs) {
		this.msgs = msgs;
	}
}
