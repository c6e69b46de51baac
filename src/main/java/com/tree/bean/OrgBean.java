/*
 * One row of an organization tree, wrapping either a User or a Department with int node and parent
 * ids, a label and selection flags.
 */
package com.tree.bean;

import com.tree.TreeNodeId;
import com.tree.TreeNodeLabel;
import com.tree.TreeNodePid;
import com.dramero.Department;
import com.dramero.User;

public class OrgBean
{


    public OrgBean(int _id, int parentId, User user)
    {
        super();
        this._id = _id;
        this.parentId = parentId;
        this.user = user;
        // The label is copied once at construction, from the user's nick here and the department's
        // name below; a null user throws NullPointerException.
        this.label=user.getNick();
        this.isDepartment = false;
    }


    public OrgBean(int _id, int parentId, Department department)
    {
        super();
        this._id = _id;
        this.parentId = parentId;
        this.department = department;
        this.label=department.getDepartName();
        this.isDepartment = true;
    }

    /**
     * Never null after construction, since each constructor assigns it.
     */
    public Boolean isDepartment()
    {
        return isDepartment;
    }

    private Boolean isDepartment;

    @TreeNodeId
    private int _id;
    @TreeNodePid
    private int parentId;
    @TreeNodeLabel
    private String label;

    private boolean isSelected = false;//记录是否被选中
    private boolean forceSelected = false;//记录是否被强制选中

    public int get_id()
    {
        return _id;
    }

    public int getParentId()
    {
        return parentId;
    }

    public Boolean getIsSelected()
    {
        return isSelected;
    }

    /**
     * Passing null unboxes into the primitive field and throws NullPointerException.
     */
    public void setIsSelected(Boolean isSelected)
    {
        this.isSelected = isSelected;
    }

    public Boolean getForceSelected()
    {
        return forceSelected;
    }

    public void setForceSelected(Boolean forceSelected)
    {
        this.forceSelected = forceSelected;
    }

    public Department department;
    public User user;
}
