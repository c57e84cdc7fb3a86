/*
 * Draws and hit-tests a single on-screen button. draw() stamps the button with the shared frame
 * count and renders skin, shadow, icon, text and number. isTouched and isClicked compare the
 * rectangle with the touch points held in the static defaults. The input loop must call
 * Defaults.onFrame each frame, trackTouch or onTouch while a finger is down, and onRelease only
 * after the buttons have been asked, because onRelease erases the points that isClicked reads.
 */
package unnamed;

/**
 * An on-screen button: a skin, an icon, a text or a number in a rectangle. It is clicked when a
 * touch both starts and ends inside it, it is enabled and clickable, and it was drawn in the
 * latest frame. The touch state and the default skins are shared by all buttons in defaults.
 */
public class Profiler {
    public static final Defaults defaults = new Defaults();
    public IntRect rect = new IntRect();
    public Sprite icon;
    public Sprite skin;
    public Sprite activeSkin;
    // A skin set to null draws no skin; one never set takes the default when drawn.
    public boolean skinSet = false;
    public boolean activeSkinSet = false;
    public String text;
    // 0 left, 1 centred, 2 right, as drawWrappedText aligns.
    public int textAlign = 1;
    public int number;
    public boolean numberVisible = false;
    public int padding = 0;
    public int insetLeft;
    public int insetTop;
    public int insetRight;
    public int insetBottom;
    public boolean enabled = true;
    public boolean clickable = true;
    public boolean pressed = false;
    public int drawnFrame = -1;

    public Profiler(String iconName) {
        // Looks the icon up by name through the engine.
        this(EngineCore.instance.findImage(iconName));
    }

    public Profiler(Sprite icon) {
        this.icon = icon;
    }

    public Profiler(String text, int textAlign) {
        this.text = text;
        this.textAlign = textAlign;
    }

    public Profiler(int number) {
        this.number = number;
    }

    public void draw() {
        Defaults state = defaults;
        // Marks this button as drawn in the current frame, which isClicked requires.
        drawnFrame = state.frame;
        EngineCore engine = EngineCore.instance;
        // The button's own skin when one was set, even to null; otherwise the shared default.
        Sprite background = skinSet ? skin : state.skin;
        // The pressed skin only replaces a skin that exists, so a button with no skin shows none
        // even when pressed.
        if (background != null && (pressed || isTouched())) {
            background = activeSkinSet ? activeSkin : state.activeSkin;
        }
        float alpha = enabled ? 1.0F : 0.5F;
        if (background != null) {
            if (state.shadow) {
                // Shadow offset is a sixteenth of the width, for example 10 pixels on a 160-wide
                // button, drawn at 30% of the button's alpha.
                int shift = rect.width / 16;
                engine.setColorRGBA(0.0F, 0.0F, 0.0F, 0.3F * alpha);
                engine.drawTexture(background, rect.x + shift, rect.y + shift, rect.width, rect.height);
            }
            // Disabled buttons draw at half alpha.
            engine.setAlpha(alpha);
            engine.drawTexture(background, rect.x, rect.y, rect.width, rect.height);
        }
        // Set again so the icon and text get the alpha even when there is no skin.
        engine.setAlpha(alpha);
        if (icon != null) {
            engine.drawTextureFit(icon, rect.x + padding, rect.y + padding, rect.width - 2 * padding, rect.height - 2 * padding);
        }
        // Text and number share the inset box and are drawn over the icon.
        int width = rect.width - insetLeft - insetRight;
        int height = rect.height - insetTop - insetBottom;
        if (text != null) {
            engine.drawWrappedText(text, rect.x + insetLeft, rect.y + insetTop, width, height, textAlign, 1, 0.0F);
        }
        if (numberVisible) {
            engine.drawNumber(number, rect.x + insetLeft, rect.y + insetTop, width, height, 1);
        }
        engine.resetColor();
    }

    /** True while the current touch started inside and is still inside. */
    public boolean isTouched() {
        Defaults state = defaults;
        // Both the start point and the latest point must lie inside, so a drag that leaves the
        // button, or one that began elsewhere, does not count.
        return enabled && clickable && rect.contains(state.start.x, state.start.y) && rect.contains(state.last.x, state.last.y);
    }

    /** True once, when the finger lifts after a touch that started and ended inside. */
    public boolean isClicked() {
        // No touches with last still holding the release point means the finger has just lifted,
        // so a click is seen only between the lift and Defaults.onRelease, and only by a button
        // drawn this frame.
        return drawnFrame == defaults.frame && EngineCore.instance.countTouches() == 0 && isTouched();
    }

    public IntRect getRect() {
        return rect;
    }

    public void setBounds(int x, int y, int width, int height) {
        // Writes into the existing rectangle, so callers holding the object from getRect see the
        // change.
        rect.set(x, y, width, height);
    }

    public void setRect(IntRect other) {
        rect.set(other.x, other.y, other.width, other.height);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    public void setIcon(Sprite icon) {
        this.icon = icon;
    }

    public void setSkin(Sprite skin) {
        this.skin = skin;
        // Marks the skin as chosen, so a null skin means no skin rather than the default.
        skinSet = true;
    }

    public void setActiveSkin(Sprite skin) {
        activeSkin = skin;
        activeSkinSet = true;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTextInsets(int left, int top, int right, int bottom) {
        insetLeft = left;
        insetTop = top;
        insetRight = right;
        insetBottom = bottom;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    public void setNumberVisible(boolean visible) {
        numberVisible = visible;
    }

    /** The default skins and the touch that every button reads. */
    public static class Defaults {
        public Sprite skin;
        public Sprite activeSkin;
        public boolean shadow = false;
        // Counts frames: a button drawn in an earlier frame, or before a reset, is not clicked.
        public int frame = 0;
        /**
         * True from the first trackTouch of a touch until onRelease; it keeps the start point
         * fixed.
         */
        public boolean touching = false;
        public IntPoint start = new IntPoint(-1, -1);
        public IntPoint last = new IntPoint(-1, -1);

        public void setSkin(Sprite skin) {
            this.skin = skin;
        }

        public void setActiveSkin(Sprite skin) {
            activeSkin = skin;
        }

        public void setShadow(boolean shadow) {
            this.shadow = shadow;
        }

        public void onFrame() {
            frame++;
        }

        /** Forgets the buttons drawn so far and the start of the touch in progress. */
        public void reset() {
            // Buttons drawn before this fail the isClicked frame test until they are drawn again.
            frame++;
            start.x = -1;
            // Clearing only the start leaves the touch in progress unable to click anything until
            // it is released.
            start.y = -1;
        }

        /** Records the engine's touch: where it started, and where it is now. Calling it again changes nothing. */
        public void trackTouch() {
            EngineCore engine = EngineCore.instance;
            // Only the first call of a touch records the start.
            if (!touching) {
                touching = true;
                start.x = engine.getTouchX();
                start.y = engine.getTouchY();
            }
            last.x = engine.getTouchX();
            last.y = engine.getTouchY();
        }

        public void onTouch() {
            trackTouch();
        }

        public void onRelease() {
            // All points go to -1,-1 so no button stays touched, and the next trackTouch begins a
            // new touch.
            touching = false;
            start.x = -1;
            start.y = -1;
            last.x = -1;
            last.y = -1;
        }
    }
}
