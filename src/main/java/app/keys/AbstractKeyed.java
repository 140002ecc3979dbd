/*
 * Base Keyed type that stores the key given to its constructor.
 */
package app.keys;

import checks.ParamChecks;

public abstract class AbstractKeyed implements Keyed {
   private final Key key;

   public AbstractKeyed(Key key) {
      ParamChecks.checkNotNull(key, "key");
      this.key = key;
   }
}
