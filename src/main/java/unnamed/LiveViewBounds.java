/*
 * A plain value holder: six doubles set once in the constructor with no checks, so zero or
 * negative sizes are kept as given.
 */
package unnamed;

/** The live view's rectangle and the page viewport, in CSS units. */
public final class LiveViewBounds {
    public final double left;
    public final double top;
    public final double width;
    public final double height;
    public final double viewportWidth;
    public final double viewportHeight;

    public LiveViewBounds(double left, double top, double width, double height, double viewportWidth,
            double viewportHeight) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
    }
}
