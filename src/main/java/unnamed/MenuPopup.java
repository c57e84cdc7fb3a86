/*
 * Abstract contract for a list popup that shows MenuBuilder items, with shared helpers.
 * onItemClick hands a clicked row to its item's menu. Two static helpers decide icon spacing and
 * measure row width before the popup is shown.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

/**
 * Base of a menu shown as a list popup: a clicked row performs its item.
 */
public abstract class MenuPopup {
    public Rect epicenterBounds;

    public abstract void setForceShowIcon(boolean forceShow);

    public abstract void addMenu(MenuBuilder menu);

    public abstract void setGravity(int gravity);

    public abstract void setAnchorView(View anchor);

    public abstract void setHorizontalOffset(int offset);

    public abstract void setVerticalOffset(int offset);

    public abstract void setShowTitle(boolean showTitle);

    public abstract void setOnDismissListener(PopupWindow.OnDismissListener listener);

    public abstract void show();

    public abstract void dismiss();

    public abstract boolean isShowing();

    public abstract ListView getListView();

    public Rect getEpicenterBounds() {
        return epicenterBounds;
    }

    /** The adapter (a header wrapper when a title row is shown) maps the position to the item. */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Uses the item's own menu, so an item in a submenu is performed by the submenu's builder.
        MenuItem item = (MenuItem) parent.getAdapter().getItem(position);
        item.menu.performItemAction(item);
    }

    /** Rows keep an icon's space when any visible item has an icon. */
    public static boolean shouldPreserveIconSpacing(MenuBuilder menu) {
        for (MenuItem item : menu.getVisibleItems()) {
            if (item.icon != null) return true;
        }
        return false;
    }

    /** The widest row, at most maxAllowedWidth. */
    public static int measureIndividualMenuWidth(ListAdapter adapter, ViewGroup parent, Context context, int maxAllowedWidth) {
        // A throwaway FrameLayout stands in when no parent is given, so rows still have a parent
        // to be inflated against.
        ViewGroup measureParent = parent != null ? parent : new FrameLayout(context);
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int width = 0;
        View row = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            // The previous row goes back in as convertView, so one view is reused for every
            // measurement.
            row = adapter.getView(i, row, measureParent);
            // UNSPECIFIED lets each row take its natural width.
            row.measure(unspecified, unspecified);
            width = Math.max(width, row.getMeasuredWidth());
            // Stops early; example: widths 120 then 300 with a maximum of 250 answer 250 after the
            // second row. An empty adapter answers 0.
            if (width >= maxAllowedWidth) return maxAllowedWidth;
        }
        return width;
    }
}
