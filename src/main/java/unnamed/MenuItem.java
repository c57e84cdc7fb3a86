/*
 * Plain data for one menu row, created by MenuBuilder.add.
 */
package unnamed;

import android.graphics.drawable.Drawable;

/**
 * One entry of a MenuBuilder: a title, an optional icon and submenu, and the action run when it is
 * performed. Hidden items are left out of the popup list.
 */
public class MenuItem {
    /**
     * The owning menu, which MenuPopup.onItemClick asks to perform the item.
     */
    public final MenuBuilder menu;
    public final CharSequence title;
    public Drawable icon;
    public boolean visible = true;
    public SubMenuBuilder subMenu;
    public Runnable action;

    public MenuItem(MenuBuilder menu, CharSequence title) {
        this.menu = menu;
        this.title = title;
    }
}
