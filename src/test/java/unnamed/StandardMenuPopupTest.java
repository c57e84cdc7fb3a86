/*
 * Tests StandardMenuPopup, which lists a MenuBuilder's visible items in a popup anchored to a
 * view. A click runs the item's action, or opens its submenu as a popup of its own. Closing the
 * menu and opening a submenu are reported through MenuPresenter.Callback. Actions and callbacks
 * all go into one events list, so each test asserts their order as well as their content.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StandardMenuPopupTest {
    private Activity activity;
    private View anchor;
    private MenuBuilder menu;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        anchor = new View(activity);
        // The anchor is 100 by 50 in the content root; idling the looper lays it out before any
        // popup is shown.
        root.addView(anchor, 100, 50);
        activity.setContentView(root);
        ShadowLooper.idleMainLooper();
        menu = new MenuBuilder("Actions");
        // Only the visible "Copy" item should be listed, and running its action logs "copy".
        menu.add("Copy").action = () -> events.add("copy");
        menu.add("Hidden").visible = false;
    }

    private StandardMenuPopup popup() {
        // Each test gets a fresh popup whose callback logs "close <title> <allMenusAreClosing>"
        // and "open <title>".
        StandardMenuPopup popup = new StandardMenuPopup(activity, menu, anchor, android.R.attr.listPopupWindowStyle, 0, false);
        popup.setCallback(new MenuPresenter.Callback() {
            @Override
            public void onCloseMenu(MenuBuilder closed, boolean allMenusAreClosing) {
                events.add("close " + closed.getTitle() + " " + allMenusAreClosing);
            }

            @Override
            public void onOpenSubMenu(MenuBuilder subMenu) {
                events.add("open " + subMenu.getTitle());
            }
        });
        return popup;
    }

    private void click(ListView list, int position) {
        // The click has no view, and the position doubles as the item id.
        list.performItemClick(null, position, position);
    }

    @Test
    public void showListsTheVisibleItemsAndAClickPerformsOneAndClosesTheMenu() {
        StandardMenuPopup popup = popup();
        popup.show();
        assertTrue(popup.isShowing());
        // The hidden item is filtered out, so the list has a single row.
        assertEquals(1, popup.getListView().getAdapter().getCount());
        assertEquals("Copy", ((MenuItem) popup.getListView().getAdapter().getItem(0)).title);

        click(popup.getListView(), 0);
        // The action runs first, and then the whole menu closes with allMenusAreClosing true.
        assertEquals(List.of("copy", "close Actions true"), events);
        assertFalse(popup.isShowing());
    }

    @Test
    public void anItemWithASubmenuOpensTheSubmenuPopupAndTellsTheCallback() {
        SubMenuBuilder more = menu.addSubMenu("More");
        more.add("Paste");
        StandardMenuPopup popup = popup();
        popup.show();
        // With the hidden item skipped, Copy is at 0 and the submenu "More" at 1.
        click(popup.getListView(), 1);

        assertFalse(popup.isShowing());
        // The parent closes with allMenusAreClosing false, because the menu lives on in the
        // submenu, and the submenu is then reported as opened.
        assertEquals(List.of("close Actions false", "open More"), events);
        // The submenu's first presenter is the popup that was opened for it.
        StandardMenuPopup subPopup = (StandardMenuPopup) more.presenters.get(0);
        assertTrue(subPopup.isShowing());
        assertEquals("Paste", ((MenuItem) subPopup.getListView().getAdapter().getItem(0)).title);
    }

    @Test
    public void theTitleRowComesFirstAndCannotBeClicked() {
        StandardMenuPopup popup = popup();
        popup.setShowTitle(true);
        popup.show();
        ListView list = popup.getListView();
        // The title row takes position 0 and is disabled, which moves Copy to position 1.
        assertEquals(2, list.getAdapter().getCount());
        assertFalse(list.getAdapter().isEnabled(0));
        View header = list.getAdapter().getView(0, null, list);
        assertEquals("Actions", ((TextView) header.findViewById(android.R.id.title)).getText().toString());
        click(list, 1);
        assertTrue(events.contains("copy"));
    }

    @Test
    public void releasingTheMenuKeyClosesIt() {
        StandardMenuPopup popup = popup();
        popup.show();
        // The key press is not consumed and the popup stays open; the release is consumed and
        // closes every menu.
        assertFalse(popup.onKey(popup.getListView(), KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertTrue(popup.isShowing());
        assertTrue(popup.onKey(popup.getListView(), KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
        assertFalse(popup.isShowing());
        assertEquals(List.of("close Actions true"), events);
    }

    @Test
    public void showWithoutAnAnchorOrAfterADismissalThrows() {
        StandardMenuPopup popup = popup();
        popup.setAnchorView(null);
        // show throws IllegalStateException without an anchor, and again once the popup has been
        // dismissed, so a dismissed popup cannot be reopened.
        assertThrows(IllegalStateException.class, popup::show);

        popup.setAnchorView(anchor);
        popup.show();
        popup.dismiss();
        assertThrows(IllegalStateException.class, popup::show);
    }
}
