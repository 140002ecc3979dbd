/*
 * Keyed interface whose key constant is the DefaultKey instance built in a static field.
 */
package app.keys;

public interface KeyedDefaults extends Keyed {
   Key key = KeyedDefaults.DefaultKey.instance;

   public static final class DefaultKey implements Key {
      static final KeyedDefaults.DefaultKey instance = new KeyedDefaults.DefaultKey();

      private DefaultKey() {
      }
   }
}
