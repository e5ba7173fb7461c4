package com.ralvovo.model;

/** An entry of the home sidebar; {@code id} is what onSidebarItemClick switches on. */
public class SidebarItem {
    public final int id, titleRes;

    public SidebarItem(int id, int titleRes) { this.id = id; this.titleRes = titleRes; }
}
