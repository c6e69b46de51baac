/*
 * The same tree node as NodeX but with int ids and a getParent accessor. TreeHelper builds these
 * and wires the parent and children links, and the expand flag and icon drive what a tree list
 * shows.
 */
package com.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * 树的一个节点：id、父节点 id（int，0 或找不到的父 id 表示根）、显示的名字，以及展开状态和图标。
 */
public class Node {
	private int id;
	private int pId;
	private String name;
	private int icon = -1;
	private boolean isExpand = false;
	private Node parent;
	/**
	 * TreeHelper fills this in input order, and that order becomes the display order of siblings.
	 */
	private List<Node> children = new ArrayList<Node>();

	public Node(int id, int pId, String name) {
		this.id = id;
		this.pId = pId;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public int getpId() {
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

	public Node getParent() {
		return parent;
	}

	public void setParent(Node parent) {
		this.parent = parent;
	}

	public List<Node> getChildren() {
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
		// Each level checks its own parent, so a collapsed node anywhere above hides this one.
		return parent != null && parent.isExpand() && (parent.isRoot() || parent.isParentExpand());
	}

	/** 层级：根为 0 */
	public int getLevel() {
		// A root is 0, its child 1 and a grandchild 2, recomputed by walking up each time.
		return parent == null ? 0 : parent.getLevel() + 1;
	}
}
