package unnamed;

// Stub: every method throws a NullPointerException.
public class PlaceholderBase {

    public void reset() {
        throw null;
    }

    public void bind(Matrix4 transform) {
        throw null;
    }

    public void attach(Attachment attachment) {
        throw null;
    }

    /**
     * This is the only state, and none of the throwing methods touch it.
     */
    public int slot;
}
