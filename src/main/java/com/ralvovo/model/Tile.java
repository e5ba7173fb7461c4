package com.ralvovo.model;

/** A tile of the home grid; {@code id} is what onTileClick switches on. */
public class Tile {
    public final int id, titleRes, iconRes, bgRes;

    public Tile(int id, int titleRes, int iconRes, int bgRes) { this.id = id; this.titleRes = titleRes; this.iconRes = iconRes; this.bgRes = bgRes; }
}
