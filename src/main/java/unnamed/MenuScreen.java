/*
 * Holds lines loaded from text, splits the given size into equal rows, highlights the touched row
 * and maps touches to rows.
 */
package unnamed;

/** An overlay menu read from a text file: one entry per line, drawn as equal rows over the screen. */
public class MenuScreen {
    public String[] entries = new String[0];
    public int width;
    public int height;
    public int touchedEntry = -1;

    /**
     * Every line becomes an entry, blank ones too; load must run before draw or onTouch, because
     * with zero entries the row height divides by zero.
     */
    public void load(String text) {
        entries = text.split("\n");
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The rows are laid out at draw time, so there is nothing to advance. */
    public void update() {
    }

    public void draw() {
        EngineCore engine = EngineCore.instance;
        // Integer division; a height of 600 with 4 entries gives rows of 150.
        int rowHeight = height / entries.length;
        for (int i = 0; i < entries.length; i++) {
            if (i == touchedEntry) {
                engine.setAlpha(0.3F);
                engine.drawRect(0, i * rowHeight, width, rowHeight);
            }
            engine.resetColor();
            engine.drawTextAligned(entries[i], 0, i * rowHeight, width, rowHeight, 1);
        }
    }

    public void onTouch(int x, int y) {
        // Example: with rows of 150, y 320 selects entry 2.
        touchedEntry = y / (height / entries.length);
    }

    public void onRelease() {
        touchedEntry = -1;
    }
}
