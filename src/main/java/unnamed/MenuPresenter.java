/*
 * Contract for the views that show a menu. MenuBuilder calls onCloseMenu when the menu closes and
 * onSubMenuSelected, whose true answer means the submenu opened and keeps the menu from closing.
 */
package unnamed;

/**
 * Shows a MenuBuilder and hears when it closes or opens a submenu.
 */
public interface MenuPresenter {
    interface Callback {
        void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing);

        void onOpenSubMenu(MenuBuilder subMenu);
    }

    void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing);

    boolean flagActionItems();

    boolean onSubMenuSelected(SubMenuBuilder subMenu);

    void updateMenuView(boolean cleared);

    void setCallback(Callback callback);
}
