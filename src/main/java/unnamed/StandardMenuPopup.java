/*
 * Shows the items of one MenuBuilder in a MenuPopupWindow anchored to a view, and acts as that
 * menu's presenter from construction onwards. tryShow wires up the window's dismiss, item-click
 * and key listeners and the anchor's layout and attach listeners, measures the content width once,
 * and shows the window. onDismiss marks the popup dismissed, closes the menu and removes those
 * anchor listeners. Because dismissed is never cleared, an instance cannot be shown again after it
 * is dismissed. Submenus open in a new MenuPopupHelper at this popup's offsets.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bririmex.panda.R;

public final class StandardMenuPopup extends MenuPopup implements PopupWindow.OnDismissListener, AdapterView.OnItemClickListener, MenuPresenter, View.OnKeyListener {
	public static final int itemLayout = R.layout.abc_popup_menu_item_layout;

	public final Context context;
	public final MenuBuilder menu;
	public final MenuAdapter adapter;
	public final boolean overflowOnly;
	public final int popupStyleAttr;
	public final int popupStyleRes;
	public final MenuPopupWindow popup;
	public final int maxWidth;

	/**
	 * Set only in onDismiss; once true, isShowing is false and tryShow returns false.
	 */
	public boolean dismissed;
	public boolean forceShowTitle;
	public int contentWidth;
	public View anchor;

	public PopupWindow.OnDismissListener dismissListener;
	public Callback callback;
	public View anchorView;
	/**
	 * Observer the layout listener was added to. A null value means no listener is registered, and
	 * tryShow relies on that to avoid adding it twice.
	 */
	public ViewTreeObserver treeObserver;
	public boolean hasContentWidth;
	public int gravity = Gravity.NO_GRAVITY;

	public final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener(){
		@Override
		public void onGlobalLayout() {
			// While a non-modal popup is showing, a layout pass either re-shows it so it follows
			// the anchor, or dismisses it when the anchor is gone or hidden.
			if (isShowing()) {
				if (!popup.isModal()) {
					final View anchor = anchorView;
					if (anchor == null || !anchor.isShown())
						dismiss();
					else
						popup.show();
				}
			}
		}
	};
	public final View.OnAttachStateChangeListener attachStateListener = new View.OnAttachStateChangeListener(){
		@Override
		public void onViewAttachedToWindow(View view) {}

		@Override
		public void onViewDetachedFromWindow(View view) {
			final ViewTreeObserver observer = treeObserver;
			if (observer != null) {
				// ViewTreeObserver throws when used after it dies, so a dead observer is swapped
				// for the view's current one before the listener is removed.
				if (!observer.isAlive())
					treeObserver = view.getViewTreeObserver();
				treeObserver.removeGlobalOnLayoutListener(globalLayoutListener);
			}
			view.removeOnAttachStateChangeListener(this);
		}
	};

	public StandardMenuPopup(final Context context, final MenuBuilder menu, final View anchor, final int popupStyleAttr, final int popupStyleRes, final boolean overflowOnly) {
		this.context = context;
		this.menu = menu;
		this.overflowOnly = overflowOnly;
		final LayoutInflater inflater = LayoutInflater.from(context);
		adapter = new MenuAdapter(menu, inflater, overflowOnly, itemLayout);
		this.popupStyleAttr = popupStyleAttr;
		this.popupStyleRes = popupStyleRes;
		final Resources res = context.getResources();
		// Width cap is the larger of half the screen width and the preferred dialog width; on a
		// 1080-pixel-wide screen, half is 540.
		maxWidth = Math.max(res.getDisplayMetrics().widthPixels/2, res.getDimensionPixelSize(R.dimen.abc_config_prefDialogWidth));
		this.anchor = anchor;
		popup = new MenuPopupWindow(context, null, popupStyleAttr, popupStyleRes);
		menu.addMenuPresenter(this, context);
	}

	@Override
	public void onCloseMenu(MenuBuilder closedMenu, boolean allMenusAreClosing) {
		// Close events for other menus, such as submenus, are ignored here.
		if (closedMenu != menu) return;
		dismiss();
		if (callback != null)
			callback.onCloseMenu(closedMenu, allMenusAreClosing);
	}

	@Override
	public boolean flagActionItems() {
		return false;
	}

	@Override
	public boolean isShowing() {
		return !dismissed && popup.isShowing();
	}

	@Override
	public boolean onSubMenuSelected(SubMenuBuilder subMenu) {
		if (subMenu.hasVisibleItems()) {
			final MenuPopupHelper subPopup = new MenuPopupHelper(context, subMenu, anchorView, overflowOnly, popupStyleAttr, popupStyleRes);
			subPopup.setPresenterCallback(callback);
			subPopup.setForceShowIcon(MenuPopup.shouldPreserveIconSpacing(subMenu));
			subPopup.setOnDismissListener(dismissListener);
			// The dismiss listener moves to the submenu and is cleared before menu.close, so this
			// popup's onDismiss will not call it as well.
			dismissListener = null;
			menu.close(false);
			int horizOffset = popup.getHorizontalOffset();
			final int vertOffset = popup.getVerticalOffset();
			// When the resolved horizontal gravity is RIGHT, the anchor's width is added to the
			// offset; an offset of 0 and an anchor 200 wide give 200.
			if (subPopup.tryShow((Gravity.getAbsoluteGravity(gravity, ViewCompat.getLayoutDirection(anchor))&Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? horizOffset + anchor.getWidth() : horizOffset, vertOffset)) {
				if (callback != null)
					callback.onOpenSubMenu(subMenu);
				return true;
			}
		}
		return false;
	}

	@Override
	public void dismiss() {
		if (isShowing())
			popup.dismiss();
	}

	@Override
	public void updateMenuView(boolean cleared) {
		// Clearing hasContentWidth makes the next tryShow measure the content width again.
		hasContentWidth = false;
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	@Override
	public ListView getListView() {
		return popup.getListView();
	}

	@Override
	public void setCallback(Callback newCallback) {
		callback = newCallback;
	}

	@Override
	public void setAnchorView(View newAnchor) {
		anchor = newAnchor;
	}

	@Override
	public void onDismiss() {
		dismissed = true;
		menu.close();
		final ViewTreeObserver observer = treeObserver;
		if (observer != null) {
			if (!observer.isAlive())
				treeObserver = anchorView.getViewTreeObserver();
			treeObserver.removeGlobalOnLayoutListener(globalLayoutListener);
			treeObserver = null;
		}
		anchorView.removeOnAttachStateChangeListener(attachStateListener);
		if (dismissListener != null)
			dismissListener.onDismiss();
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		// The popup closes when the Menu key is released, not when it is pressed.
		if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_MENU) {
			dismiss();
			return true;
		}
		return false;
	}

	@Override
	public void setForceShowIcon(boolean forceShow) {
		adapter.setForceShowIcon(forceShow);
	}

	@Override
	public void setGravity(int newGravity) {
		gravity = newGravity;
	}

	@Override
	public void setHorizontalOffset(int offset) {
		popup.setHorizontalOffset(offset);
	}

	@Override
	public void show() {
		// tryShow fails only after dismissal or when no anchor was set.
		if (!tryShow())
			throw new IllegalStateException("StandardMenuPopup cannot be used without an anchor");
	}

	@Override
	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		dismissListener = listener;
	}

	@Override
	public void setShowTitle(boolean showTitle) {
		forceShowTitle = showTitle;
	}

	@Override
	public void setVerticalOffset(int offset) {
		popup.setVerticalOffset(offset);
	}

	public final boolean tryShow() {
		if (isShowing()) return true;
		else if (dismissed || anchor == null)
			return false;
		anchorView = anchor;
		popup.setOnDismissListener(this);
		popup.setOnItemClickListener(this);
		popup.setModal(true);
		final View anchor = anchorView;
		// Only the first show registers the layout listener; later calls just refresh the observer
		// reference.
		boolean addListener = treeObserver == null;
		treeObserver = anchor.getViewTreeObserver();
		if (addListener)
			treeObserver.addOnGlobalLayoutListener(globalLayoutListener);
		anchor.addOnAttachStateChangeListener(attachStateListener);
		popup.setAnchorView(anchor);
		popup.setDropDownGravity(gravity);
		// The width is measured once and reused until updateMenuView clears hasContentWidth.
		if (!hasContentWidth) {
			contentWidth = measureIndividualMenuWidth(adapter, null, context, maxWidth);
			hasContentWidth = true;
		}
		popup.setContentWidth(contentWidth);
		popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
		popup.setEpicenterBounds(getEpicenterBounds());
		// The first show creates the list view so the key listener and title header can be
		// attached; the second show then applies the adapter.
		popup.show();
		final ListView listView = popup.getListView();
		listView.setOnKeyListener(this);
		if (forceShowTitle && menu.getTitle() != null) {
			FrameLayout titleItem = (FrameLayout)LayoutInflater.from(context).inflate(R.layout.abc_popup_menu_header_item_layout, listView, false);
			TextView title = titleItem.findViewById(android.R.id.title);
			if (title != null)
				title.setText(menu.getTitle());
			titleItem.setEnabled(false);
			// The title header is added as a disabled, non-selectable row at the top of the list.
			listView.addHeaderView(titleItem, null, false);
		}
		popup.setAdapter(adapter);
		popup.show();
		return true;
	}

	@Override
	public void addMenu(MenuBuilder addedMenu) {}
}
