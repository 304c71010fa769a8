// Stands in for the Capacitor host (written from the plug-in's calls; no Capacitor source used).
// Names a plug-in class; the page calls it by this name.
package unnamed;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(java.lang.annotation.ElementType.TYPE)
public @interface pf {
    String name();
}
