/*
 * A MenuBuilder that adds only a constructor passing the title straight on.
 */
package unnamed;

/**
 * The menu opened by an item of another menu.
 */
public class SubMenuBuilder extends MenuBuilder {
    public SubMenuBuilder(CharSequence title) {
        super(title);
    }
}
