package com.ralvovo.dragon.ui;

/** One choice of a ChoiceDialog: the id reported on selection, its title and an optional tag. */
public class ChoiceItem {
    private final int id;
    private final String title;

    public ChoiceItem(int id, String title) {
        this(id, title, null);
    }

    public ChoiceItem(int id, String title, String tag) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTag(String tag) {
    }
}
