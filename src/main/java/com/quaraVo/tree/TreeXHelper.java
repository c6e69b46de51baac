/*
 * Turns a list of beans into linked NodeX trees and flattens them for a list view. getSortedNodes
 * reads each bean's id, parent id and label by field name, links children to parents through an id
 * map, then walks each root depth-first so each node is followed by its whole subtree, marking
 * nodes expanded down to a given level. filterVisibleNode is called at build time and after each
 * expand toggle to pick the rows to show and refresh their icons.
 */
package com.quaraVo.tree;

import com.cytenix.chatoa4government.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 将我们的数据转换为树的节点
 */
public class TreeXHelper {
    /**
     * 传入我们的普通bean，转化为我们排序后的Node
     */
    public static <T> List<NodeX> getSortedNodes(List<T> datas,
                                                 int defaultExpandLevel) throws IllegalArgumentException,
            IllegalAccessException {
        List<NodeX> result = new ArrayList<NodeX>();
        // 将用户数据转化为List<Node>
        List<NodeX> nodes = convetData2Node(datas);
        // 拿到根节点
        List<NodeX> rootNodes = getRootNodes(nodes);
        // 按层级顺序添加节点并设置默认展开状态
        for (NodeX node : rootNodes) {
            // Roots start at level 1, so defaultExpandLevel 0 expands nothing and 2 sets the flag
            // on roots and their children but not on grandchildren.
            addNode(result, node, defaultExpandLevel, 1);
        }

        return result;
    }

    /**
     * 过滤出所有可见的Node
     */
    public static List<NodeX> filterVisibleNode(List<NodeX> nodes) {
        List<NodeX> result = new ArrayList<NodeX>();

        for (NodeX node : nodes) {
            // 如果为根节点，或者上层目录为展开状态
            if (node.isRoot() || node.isParentExpand()) {
                // The icon is reset here on every pass because expand flags change between calls.
                setNodeIcon(node);
                result.add(node);
            }
        }
        return result;
    }

    /**
     * 将我们的数据转化为树的节点
     */
    private static <T> List<NodeX> convetData2Node(List<T> datas)
            throws IllegalArgumentException, IllegalAccessException {
        List<NodeX> nodes = new ArrayList<NodeX>();
        NodeX node = null;
        Map<String, NodeX> nodeMap = new HashMap<>();
        for (T t : datas) {
            String id = null, pId = null, label = null;
            Class<?> clazz = t.getClass();
            // getDeclaredFields sees only fields declared on the bean's own class, not inherited
            // ones.
            Field[] declaredFields = clazz.getDeclaredFields();
            for (Field field : declaredFields) {


                // Field names choose the role: id or roleId gives the id, parentId or parentRoleId
                // the parent, name or roleName the label; if a bean has both names, the one
                // declared later wins, and a non-String field throws ClassCastException.
                if ("id".equals(field.getName())) {
                    field.setAccessible(true);
                    id = (String) field.get(t);
                }
                if ("roleId".equals(field.getName())) {
                    field.setAccessible(true);
                    id = (String) field.get(t);
                }
                if ("parentId".equals(field.getName())) {
                    field.setAccessible(true);
                    pId = (String) field.get(t);
                }
                if ("parentRoleId".equals(field.getName())) {
                    field.setAccessible(true);
                    pId = (String) field.get(t);
                }
                if ("name".equals(field.getName())) {
                    field.setAccessible(true);
                    label = (String) field.get(t);
                }
                if ("roleName".equals(field.getName())) {
                    field.setAccessible(true);
                    label = (String) field.get(t);
                }
                // Stops scanning once all three are found; any value still missing stays null in
                // the node.
                if (id != null && pId != null && label != null)
                    break;
            }
            node = new NodeX(id, pId, label);
            nodes.add(node);
            // With duplicate ids the later bean replaces the earlier one in the map, so children
            // attach to the later node.
            nodeMap.put(id, node);
        }
        /**
         * 设置Node间父子关系
         */
        for (int i = 0; i < nodes.size(); i++) {
            NodeX n = nodes.get(i);
            // A parent id with no matching node makes this node a root; e.g. parent 0 with no node
            // 0 yields a top-level row.
            NodeX pn = nodeMap.get(n.getpId());
            if (pn != null) {
                n.setParent(pn);
                pn.getChildren().add(n);
            } else {
                n.setParent(null);
            }

        }
        /**
         * 设置图片
         */
        for (NodeX n : nodes) {
            setNodeIcon(n);
        }
        return nodes;

    }

    /**
     * 从所有节点中过滤出根节点
     */
    private static List<NodeX> getRootNodes(List<NodeX> nodes) {
        List<NodeX> root = new ArrayList<NodeX>();
        for (NodeX node : nodes) {
            if (node.isRoot())
                root.add(node);
        }
        return root;
    }

    /**
     * 把一个节点上的所有的内容都挂上去
     */
    private static void addNode(List<NodeX> nodes, NodeX node,
                                int defaultExpandLevel, int currentLevel) {

        nodes.add(node);
        // The flag is only set here, never cleared, so nodes deeper than the level keep their
        // existing expand state.
        if (defaultExpandLevel >= currentLevel) {
            node.setExpand(true);
        }

        if (node.isLeaf())
            return;
        for (int i = 0; i < node.getChildren().size(); i++) {
            addNode(nodes, node.getChildren().get(i), defaultExpandLevel,
                    currentLevel + 1);
        }
    }

    /**
     * 设置节点的图标
     */
    private static void setNodeIcon(NodeX n) {
        if (n.isExpand()) {
            n.setIcon(R.drawable.tree_ex);
        } else if (!n.isExpand()) {
            n.setIcon(R.drawable.tree_ec);
        } else
            n.setIcon(-1);
    }
}
