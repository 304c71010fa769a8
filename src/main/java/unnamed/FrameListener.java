package unnamed;

import android.media.Image;
import android.media.ImageReader;

/** Drops the frames the private display draws while no live view shows them. */
public final class FrameListener implements ImageReader.OnImageAvailableListener {
    @Override
    public void onImageAvailable(ImageReader reader) {
        Image image = reader.acquireLatestImage();
        if (image != null) {
            image.close();
        }
    }
}
