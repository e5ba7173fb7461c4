/*
 * Supplies the home grid's tiles from an ArrayAdapter of Tile. Each view gets its background, icon
 * and title from the tile's resource ids and is sized so that two rows fill the grid. getView
 * stores the computed height in tileHeight, which getTileHeight reports to callers. Clicks are
 * forwarded to the listener set through setOnTileClickListener.
 */
package com.ralvovo.dragon.replay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvovo.dragon.R;
import com.ralvovo.model.Tile;

/**
 * The home grid's tiles. Each tile is R.layout.tile_item (its root is the R.id.grid_item_layout the
 * home screen names); two rows fill the grid, so the last rows scroll into view.
 */
public class TileAdapter extends ArrayAdapter<Tile> {
    public interface OnTileClickListener {
        void onTileClick(int position, Tile tile);
    }

    private OnTileClickListener listener;
    private int tileHeight;

    public TileAdapter(Context context, int res) {
        super(context, res);
    }

    public void setOnTileClickListener(OnTileClickListener listener) {
        this.listener = listener;
    }

    public int getSpaceHeight() {
        return getContext().getResources().getDimensionPixelSize(R.dimen.home_tile_spacing);
    }

    public int getTileHeight() {
        return tileHeight;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.tile_item, parent, false);
        final Tile tile = getItem(position);
        // The grid's layout height is preferred. When it is unset, or not a fixed size (zero or
        // negative, as with match or wrap values), the measured height is used instead.
        int gridHeight = parent.getLayoutParams() != null ? parent.getLayoutParams().height : 0;
        if (gridHeight <= 0) {
            gridHeight = parent.getHeight();
        }
        if (gridHeight > 0) {
            // Three spacings are removed and the remainder halved. For example, a 1000 px grid
            // with 20 px spacing gives (1000 - 60) / 2 = 470 px per tile.
            tileHeight = (gridHeight - 3 * getSpaceHeight()) / 2;
            view.getLayoutParams().height = tileHeight;
        } else {
            // Before the grid has any height, the tile keeps the height from its own layout, and
            // that value is the one reported.
            tileHeight = view.getLayoutParams().height;
        }
        view.setBackgroundResource(tile.bgRes);
        ((ImageView) view.findViewById(R.id.tile_icon)).setImageResource(tile.iconRes);
        ((TextView) view.findViewById(R.id.tile_title)).setText(tile.titleRes);
        // The listener field is read at click time, so a listener set after the tiles are bound
        // still takes effect. position and tile are those of this bind.
        view.setOnClickListener(v -> {
            if (listener != null) {
                listener.onTileClick(position, tile);
            }
        });
        return view;
    }
}
