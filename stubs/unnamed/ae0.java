// Stands in for the Capacitor host (written from the plug-in's calls; no Capacitor source used).
// Marks a plug-in method the page may call; the method takes one td0.
package unnamed;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(java.lang.annotation.ElementType.METHOD)
public @interface ae0 {}
