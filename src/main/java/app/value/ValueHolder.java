package app.value;

/**
 * Holds a value; ValueSetter is its write side.
 */
public interface ValueHolder {
}
