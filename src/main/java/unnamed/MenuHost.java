/*
 * Menu host set up from a builder; item views bind one menu item and its position.
 */
package unnamed;

public interface MenuHost {
    void initialize(MenuBuilder builder);

    interface ItemView {
        MenuItem getItemData();

        void setItemData(MenuItem menuItem, int position);

        boolean prefersCondensedTitle();
    }
}
