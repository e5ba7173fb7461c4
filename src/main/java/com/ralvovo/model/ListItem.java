package com.ralvovo.model;

/** A row of a simple icon-and-title list. */
public class ListItem {
    public final int iconRes;
    public final String title;

    public ListItem(int iconRes, String title) { this.iconRes = iconRes; this.title = title; }

    public int getIconRes() { return iconRes; }
    public String getTitle() { return title; }
}
