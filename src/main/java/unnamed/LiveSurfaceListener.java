/*
 * Connects the plugin's live TextureView to the remote browser. Once the texture exists, it sizes
 * the buffer to the plugin's pixel bounds, wraps it in a Surface, marks the surface ready and asks
 * the plugin to attach. When the texture is destroyed, it clears the ready flag and detaches.
 * Callbacks for a texture the plugin has since replaced are ignored.
 */
package unnamed;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import com.solvenia.app.AgentBrowserPlugin;

/** Makes the live view's Surface once its texture exists, and detaches when the texture goes. */
public final class LiveSurfaceListener implements TextureView.SurfaceTextureListener {
    public final AgentBrowserPlugin plugin;
    public final TextureView texture;

    public LiveSurfaceListener(AgentBrowserPlugin plugin, TextureView texture) {
        this.plugin = plugin;
        this.texture = texture;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // A listener left on an older TextureView must not overwrite the current view's surface.
        if (plugin.textureView != texture) {
            return;
        }
        PixelBounds bounds = plugin.pixelBounds;
        if (bounds != null) {
            // Without bounds the buffer keeps its default size.
            surfaceTexture.setDefaultBufferSize(bounds.width, bounds.height);
        }
        plugin.textureSurface = new Surface(surfaceTexture);
        plugin.surfaceReady = true;
        plugin.tryAttachLiveView();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (plugin.textureView == texture) {
            plugin.surfaceReady = false;
            plugin.detachRemoteLiveView();
        }
        // True lets the TextureView release the SurfaceTexture itself after this returns.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
