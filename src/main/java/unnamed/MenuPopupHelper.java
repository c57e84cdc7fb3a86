/*
 * Collects popup settings through setters. On tryShow it builds a new StandardMenuPopup for its
 * menu and anchor, copies the callback, icon setting, dismiss listener and offsets into it, and
 * shows it.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Shows a menu (a submenu) in a StandardMenuPopup at an offset from the anchor.
 */
public class MenuPopupHelper {
    public final Context context;
    public final MenuBuilder menu;
    public final View anchor;
    public final boolean overflowOnly;
    /**
     * The style attribute and resource are passed unchanged to the popup's constructor.
     */
    public final int popupStyleAttr;
    public final int popupStyleRes;
    public MenuPresenter.Callback callback;
    public boolean forceShowIcon;
    public PopupWindow.OnDismissListener dismissListener;

    public MenuPopupHelper(Context context, MenuBuilder menu, View anchor, boolean overflowOnly, int popupStyleAttr, int popupStyleRes) {
        this.context = context;
        this.menu = menu;
        this.anchor = anchor;
        this.overflowOnly = overflowOnly;
        this.popupStyleAttr = popupStyleAttr;
        this.popupStyleRes = popupStyleRes;
    }

    public void setPresenterCallback(MenuPresenter.Callback presenterCallback) {
        callback = presenterCallback;
    }

    public void setForceShowIcon(boolean forceShow) {
        forceShowIcon = forceShow;
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        dismissListener = listener;
    }

    /** Answers false when there is no anchor or the popup cannot show. */
    public boolean tryShow(int x, int y) {
        if (anchor == null) return false;
        // A new popup on every call, so setters called after tryShow affect only later calls.
        StandardMenuPopup popup = new StandardMenuPopup(context, menu, anchor, popupStyleAttr, popupStyleRes, overflowOnly);
        popup.setCallback(callback);
        popup.setForceShowIcon(forceShowIcon);
        popup.setOnDismissListener(dismissListener);
        popup.setHorizontalOffset(x);
        popup.setVerticalOffset(y);
        // The helper keeps no reference to the popup it built.
        return popup.tryShow();
    }
}
