/*
 * Feeds a list view with the visible items of a MenuBuilder. Every call recomputes the visible
 * list, so rows follow later visibility changes, and getView fills one row per item with its title
 * and icon.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists a menu's visible items as rows of the given layout (an icon and a title). Without an icon a
 * row keeps the icon's space when icons are forced. An own menu has no action items, so
 * overflowOnly lists the same items.
 */
public class MenuAdapter extends BaseAdapter {
    public final MenuBuilder menu;
    public final LayoutInflater inflater;
    public final int itemLayout;
    public boolean forceShowIcon;

    public MenuAdapter(MenuBuilder menu, LayoutInflater inflater, boolean overflowOnly, int itemLayout) {
        this.menu = menu;
        this.inflater = inflater;
        this.itemLayout = itemLayout;
    }

    public void setForceShowIcon(boolean forceShow) {
        forceShowIcon = forceShow;
    }

    @Override
    public int getCount() {
        return menu.getVisibleItems().size();
    }

    @Override
    public MenuItem getItem(int position) {
        return menu.getVisibleItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an item's id changes when items before it are hidden or
        // shown.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given; the layout must contain android.R.id.title
        // and android.R.id.icon.
        View row = convertView != null ? convertView : inflater.inflate(itemLayout, parent, false);
        MenuItem item = getItem(position);
        ((TextView) row.findViewById(android.R.id.title)).setText(item.title);
        ImageView icon = row.findViewById(android.R.id.icon);
        icon.setImageDrawable(item.icon);
        // Shows the icon if there is one; otherwise INVISIBLE keeps its space when forceShowIcon
        // is set, and GONE collapses it.
        icon.setVisibility(item.icon != null ? View.VISIBLE : forceShowIcon ? View.INVISIBLE : View.GONE);
        return row;
    }
}
