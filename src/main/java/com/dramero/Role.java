package com.dramero;

public class Role {
    /**
     * Roles form a tree through parentRoleId.
     */
    public String roleId;//角色id
    public String roleName;//角色名
    public String parentRoleId;//上级角色id
}
