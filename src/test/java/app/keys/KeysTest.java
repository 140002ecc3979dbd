/*
 * Checks that AbstractKeyed refuses a null key and that every KeyedDefaults implementer sees one
 * shared default key.
 */
package app.keys;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class KeysTest {
    static class Named extends AbstractKeyed {
        Named(Key key) {
            super(key);
        }
    }

    static class First implements KeyedDefaults {
    }

    static class Second implements KeyedDefaults {
    }

    @Test
    public void nullKeyIsRefusedAndARealKeyAccepted() {
        assertThrows(NullPointerException.class, () -> new Named(null));
        new Named(new Key() {
        });
    }

    @Test
    public void everyImplementerSharesTheDefaultKey() {
        // key is an interface constant, so it is static and final. First and Second therefore read
        // the same object, which must be DefaultKey.instance.
        Key first = First.key;
        assertSame(first, Second.key);
        assertSame(KeyedDefaults.DefaultKey.instance, first);
    }
}
