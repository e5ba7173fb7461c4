package com.ralvovo.model;

/** An entry of the home sidebar; {@code id} is what onSidebarItemClick switches on. */
public class SidebarItem {
    public final int id, titleRes, iconRes;

    public SidebarItem(int id, int titleRes, int iconRes) { this.id = id; this.titleRes = titleRes; this.iconRes = iconRes; }
}
