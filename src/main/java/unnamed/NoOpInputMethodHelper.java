/*
 * An input-method helper that reports nothing for any manager: never active, no view, no
 * connection. It is shared through INSTANCE.
 */
package unnamed;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class NoOpInputMethodHelper extends InputMethodHelper {
   public static final NoOpInputMethodHelper INSTANCE = new NoOpInputMethodHelper();

   @Override
   public boolean isActive(InputMethodManager manager) {
      return false;
   }

   @Override
   public View getView(InputMethodManager manager) {
      return null;
   }

   @Override
   public Object getConnection(InputMethodManager manager) {
      return null;
   }
}
