/*
 * Holds menu items and the presenters attached to the menu. performItemAction routes a chosen item
 * either to the presenters as a submenu or to its own action. It then closes the menu through
 * close(), which notifies every presenter.
 */
package unnamed;

import android.content.Context;
import java.util.ArrayList;

/**
 * A menu: its items, a title, and the presenters that show it and are told when it closes.
 */
public class MenuBuilder {
    public final CharSequence title;
    public final ArrayList<MenuItem> items = new ArrayList<>();
    public final ArrayList<MenuPresenter> presenters = new ArrayList<>();
    /**
     * Guards close against re-entry while the presenters are being told.
     */
    public boolean closing;

    public MenuBuilder(CharSequence title) {
        this.title = title;
    }

    public CharSequence getTitle() {
        return title;
    }

    public MenuItem add(CharSequence itemTitle) {
        MenuItem item = new MenuItem(this, itemTitle);
        items.add(item);
        return item;
    }

    /** Adds an item that opens a submenu of the same title. */
    public SubMenuBuilder addSubMenu(CharSequence subTitle) {
        SubMenuBuilder subMenu = new SubMenuBuilder(subTitle);
        add(subTitle).subMenu = subMenu;
        return subMenu;
    }

    public ArrayList<MenuItem> getVisibleItems() {
        // A fresh list on every call, in insertion order.
        ArrayList<MenuItem> visible = new ArrayList<>();
        for (MenuItem item : items) {
            if (item.visible) visible.add(item);
        }
        return visible;
    }

    public boolean hasVisibleItems() {
        return !getVisibleItems().isEmpty();
    }

    public void addMenuPresenter(MenuPresenter presenter, Context context) {
        presenters.add(presenter);
    }

    /**
     * An item with a submenu is offered to the presenters; any other item runs its action. The
     * menu closes unless a presenter opened the submenu.
     */
    public boolean performItemAction(MenuItem item) {
        boolean opened = false;
        if (item.subMenu != null) {
            for (MenuPresenter presenter : presenters) {
                // The |= offers the submenu to every presenter, even after one has opened it.
                opened |= presenter.onSubMenuSelected(item.subMenu);
            }
        } else if (item.action != null) {
            item.action.run();
        }
        if (!opened) close(true);
        return opened;
    }

    /** Tells every presenter once; a close started while closing is ignored. */
    public void close(boolean allMenusAreClosing) {
        if (closing) return;
        // A presenter that calls close from onCloseMenu returns at once instead of recursing.
        closing = true;
        for (MenuPresenter presenter : presenters) {
            presenter.onCloseMenu(this, allMenusAreClosing);
        }
        // Cleared afterwards so the menu can close again later.
        closing = false;
    }

    public void close() {
        close(true);
    }
}
