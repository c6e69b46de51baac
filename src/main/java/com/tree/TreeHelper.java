/*
 * Turns a list of annotated objects into Node trees in two passes, reading ids by reflection and
 * then linking parents by id, and flattens them depth first. getSortedNodes is the entry point,
 * and its output is the input filterVisibleNode expects. Both share setNodeIcon, so icons follow
 * the expand flag.
 */
package com.tree;

import com.cytenix.chatoa4government.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 把带 @TreeNodeId（int）、@TreeNodePid（int）、@TreeNodeLabel（String）字段的数据转换成排好序的树节点。
 */
public class TreeHelper {

	/** 深度优先排序的所有节点；根是第 1 层，层数不超过 defaultExpandLevel 的节点展开 */
	public static <T> List<Node> getSortedNodes(List<T> datas, int defaultExpandLevel)
			throws IllegalArgumentException, IllegalAccessException {
		List<Node> result = new ArrayList<Node>();
		// Only roots start a walk and children come through addNode, so nodes caught in a parent
		// cycle have no root and are left out.
		for (Node node : convertData2Node(datas)) {
			if (node.isRoot()) {
				addNode(result, node, defaultExpandLevel, 1);
			}
		}
		return result;
	}

	/** 可见的节点：根，以及上层全部展开的节点；顺带按展开状态更新图标 */
	public static List<Node> filterVisibleNode(List<Node> nodes) {
		List<Node> result = new ArrayList<Node>();
		for (Node node : nodes) {
			// Relies on the list being in getSortedNodes order; the test itself looks only at
			// ancestors, not at position.
			if (node.isRoot() || node.isParentExpand()) {
				// Icons are refreshed here because getSortedNodes sets expand flags after
				// convertData2Node has already assigned icons.
				setNodeIcon(node);
				result.add(node);
			}
		}
		return result;
	}

	private static <T> List<Node> convertData2Node(List<T> datas) throws IllegalArgumentException, IllegalAccessException {
		List<Node> nodes = new ArrayList<Node>();
		Map<Integer, Node> nodeMap = new HashMap<Integer, Node>();
		for (T t : datas) {
			int id = 0;
			int pId = 0;
			String label = null;
			// getDeclaredFields sees only fields declared on the object's own class, not its
			// superclasses. Missing annotations leave id 0, pId 0 and label null.
			for (Field field : t.getClass().getDeclaredFields()) {
				if (field.getAnnotation(TreeNodeId.class) != null) {
					field.setAccessible(true);
					id = field.getInt(t);
				}
				if (field.getAnnotation(TreeNodePid.class) != null) {
					field.setAccessible(true);
					pId = field.getInt(t);
				}
				if (field.getAnnotation(TreeNodeLabel.class) != null) {
					field.setAccessible(true);
					label = (String) field.get(t);
				}
			}
			Node node = new Node(id, pId, label);
			nodes.add(node);
			// A repeated id overwrites the earlier map entry, so all children of that id attach to
			// the last node carrying it.
			nodeMap.put(id, node);
		}
		for (Node n : nodes) {
			// A node naming itself as parent, or naming a parent id no node has, becomes a root.
			Node parent = n.getpId() == n.getId() ? null : nodeMap.get(n.getpId());
			n.setParent(parent);
			if (parent != null) {
				parent.getChildren().add(n);
			}
		}
		for (Node n : nodes) {
			setNodeIcon(n);
		}
		return nodes;
	}

	private static void addNode(List<Node> nodes, Node node, int defaultExpandLevel, int currentLevel) {
		nodes.add(node);
		// With defaultExpandLevel 2, roots (level 1) and their children (level 2) are expanded but
		// grandchildren are not; 0 expands nothing.
		if (defaultExpandLevel >= currentLevel) {
			node.setExpand(true);
		}
		for (Node child : node.getChildren()) {
			addNode(nodes, child, defaultExpandLevel, currentLevel + 1);
		}
	}

	private static void setNodeIcon(Node n) {
		n.setIcon(n.isExpand() ? R.drawable.tree_ex : R.drawable.tree_ec);
	}
}
