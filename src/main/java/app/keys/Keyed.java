package app.keys;

/** Something that carries a Key. */
public interface Keyed {
}
