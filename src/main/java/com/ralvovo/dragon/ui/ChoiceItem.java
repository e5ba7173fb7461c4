package com.ralvovo.dragon.ui;

/** One choice of a ChoiceDialog: the id reported on selection, its title and an optional tag. */
public class ChoiceItem {
    private final int id;
    private final String title;
    private String tag;

    public ChoiceItem(int id, String title) {
        this(id, title, null);
    }

    public ChoiceItem(int id, String title, String tag) {
        this.id = id;
        this.title = title;
        this.tag = tag;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
