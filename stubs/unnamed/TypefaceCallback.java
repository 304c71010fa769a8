// Stand-in for a font-loading callback: receives the typeface once it is loaded.
package unnamed;

import android.graphics.Typeface;

public interface TypefaceCallback {
    void onTypefaceLoaded(Typeface typeface);
}
