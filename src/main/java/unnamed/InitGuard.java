/*
 * Holds a single static AtomicBoolean that starts out false.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class InitGuard {
	 public static final AtomicBoolean initialized = new AtomicBoolean(false);
}
