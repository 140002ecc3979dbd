package app.keys;

/** A key that identifies a Keyed object. */
public interface Key {
}
