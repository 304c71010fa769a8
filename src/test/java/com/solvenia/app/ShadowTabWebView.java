/*
 * Makes WebView usable under Robolectric for browser-tab tests. getProgress reads a static field,
 * visual-state callbacks complete at once, touches are copied into a per-view map, and input
 * connections record committed text in a shared list. setFrame goes to View's own implementation
 * so layout still gives the view bounds. The static fields are shared by every shadowed WebView in
 * the JVM, and nothing here clears them, so values carry over between tests unless a test resets
 * them.
 */
package com.solvenia.app;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Chromium's part that Robolectric leaves out: load progress, visual-state callbacks and a focused
 * text field whose committed text the test can read.
 */
@Implements(WebView.class)
public class ShadowTabWebView extends ShadowWebView {
    /**
     * Returned by every shadowed WebView's getProgress; volatile so a write from the test thread
     * is seen by any thread that asks. The default of 100 reads as a finished load.
     */
    public static volatile int progress = 100;
    /**
     * Text from each commitText on any connection made here, in commit order. Copy-on-write lets a
     * reader iterate while another thread adds.
     */
    public static final List<String> committedText = new CopyOnWriteArrayList<>();
    /** The last touch each WebView handled. */
    public static final Map<WebView, MotionEvent> lastTouch = Collections.synchronizedMap(new IdentityHashMap<>());
    @RealObject
    private WebView realView;

    /** Chromium places the view itself; here the plain View frame does. */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // Runs View.setFrame itself rather than any WebView shadow, so the view gets real bounds
        // from layout.
        return reflector(ViewFrame.class, realView).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    /**
     * Shadows onTouchEvent under a different Java name; methodName ties it to the framework
     * method.
     */
    @Implementation(methodName = "onTouchEvent")
    protected boolean handleTouch(MotionEvent event) {
        // Keeps a copy from obtain, since the caller may recycle the original after dispatch. The
        // map is identity-keyed, so each view keeps only its newest touch.
        lastTouch.put(realView, MotionEvent.obtain(event));
        // Reports every touch as consumed.
        return true;
    }

    @Implementation
    protected int getProgress() {
        return progress;
    }

    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
        // Completes synchronously with the same id, so code waiting for the callback needs no
        // looper turn.
        callback.onComplete(requestId);
    }

    @Implementation
    protected InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Marks the editor as plain text so input methods treat the view as a text field.
        outAttrs.inputType = EditorInfo.TYPE_CLASS_TEXT;
        return new BaseInputConnection(realView, true) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                // Records the text and returns true without calling super, so nothing is inserted
                // into the connection's editable.
                committedText.add(text.toString());
                return true;
            }
        };
    }
}
