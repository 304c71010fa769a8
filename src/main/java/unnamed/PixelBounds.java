package unnamed;

/**
 * The live surface in pixels: x and y inside the content view, left and top inside the WebView.
 */
public final class PixelBounds {
    public final int x;
    public final int y;
    public final int left;
    public final int top;
    public final int width;
    public final int height;

    public PixelBounds(int x, int y, int left, int top, int width, int height) {
        this.x = x;
        this.y = y;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }
}
