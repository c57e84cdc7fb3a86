/*
 * Subclasses ListPopupWindow only to expose its four-argument constructor, passing attributes,
 * style attribute and style resource straight through.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListPopupWindow;

/**
 * The list popup of a menu: the framework's ListPopupWindow, whose setEpicenterBounds places the
 * popup's transition epicenter.
 */
public class MenuPopupWindow extends ListPopupWindow {
    public MenuPopupWindow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
