/*
 * Draws the recorded Picture into a width-by-height ARGB bitmap and compresses it to PNG. It
 * builds an ok reply with the size and base64 data, or an error reply if drawing or encoding
 * throws. The reply is then posted to the command runner's handler, where completeCommand finishes
 * the command with this id.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

/**
 * Encodes a recorded picture as a base64 PNG off the main thread, then completes the command that
 * asked for it on the command runner's handler.
 */
public final class ScreenshotTask implements Runnable {
    public final BrowserCommands commands;
    public final String commandId;
    public final Picture picture;
    public final int width;
    public final int height;

    public ScreenshotTask(BrowserCommands commands, String commandId, Picture picture, int width, int height, int kind) {
        this.commands = commands;
        this.commandId = commandId;
        this.picture = picture;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        JSONObject reply;
        try {
            // ARGB_8888 takes four bytes per pixel, so a 1080 by 1920 capture needs 8,294,400
            // bytes before compression; a failed allocation is caught below as OutOfMemoryError.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            new Canvas(bitmap).drawPicture(picture);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            // Freed as soon as the bytes exist; on a failure path the bitmap is left to the
            // garbage collector.
            bitmap.recycle();
            reply = BrowserUtils.jsonOf("ok", true, "mimeType", "image/png", "width", width, "height", height,
                    "data", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        } catch (RuntimeException | OutOfMemoryError error) {
            reply = BrowserUtils.errorResult(BrowserUtils.errorMessage(error));
        }
        // Copied into an effectively final local so the lambda can capture it.
        JSONObject result = reply;
        commands.handler.post(() -> commands.completeCommand(commandId, result));
    }
}
