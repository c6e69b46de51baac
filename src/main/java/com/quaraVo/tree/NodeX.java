/*
 * A tree node keyed by string ids whose parent and children links are set from outside. Depth and
 * visibility are worked out by walking up the parent chain on each call.
 */
package com.quaraVo.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * 树的一个节点（字符串 id）：id、父节点 id、显示的名字，以及展开状态和图标；父节点找不到的是根。
 */
public class NodeX {
	private String id;
	private String pId;
	private String name;
	private int icon = -1;
	private boolean isExpand = false;
	private NodeX parent;
	/**
	 * Returned as is, so callers add children here directly; setParent does not touch this list.
	 */
	private List<NodeX> children = new ArrayList<NodeX>();

	public NodeX(String id, String pId, String name) {
		this.id = id;
		this.pId = pId;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getpId() {
		return pId;
	}

	public String getName() {
		return name;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public boolean isExpand() {
		return isExpand;
	}

	public void setExpand(boolean isExpand) {
		this.isExpand = isExpand;
	}

	public void setParent(NodeX parent) {
		this.parent = parent;
	}

	public List<NodeX> getChildren() {
		return children;
	}

	public boolean isRoot() {
		return parent == null;
	}

	public boolean isLeaf() {
		return children.isEmpty();
	}

	/** 所有上层节点都展开时为 true（根节点没有上层，为 false） */
	public boolean isParentExpand() {
		// Recurses up to the root. For A (root, expanded) → B (collapsed) → C, C gives false
		// because B is closed, while B gives true.
		return parent != null && parent.isExpand() && (parent.isRoot() || parent.isParentExpand());
	}

	/** 层级：根为 0 */
	public int getLevel() {
		// Counts parent links, so a node two steps below a root returns 2; the walk is repeated on
		// every call.
		return parent == null ? 0 : parent.getLevel() + 1;
	}
}
