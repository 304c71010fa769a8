// Stand-in for Cordova's plugin base: the web view the plugin belongs to, through which it posts
// messages to the other plugins and the page.
package unnamed;

public abstract class WebPlugin {
    public interface Host {
        Messages getPluginManager();
    }

    public interface Messages {
        void postMessage(String id, Object data);
    }

    public Host webView;
}
