/*
 * A ValueHolder that can also be given a new value of type T.
 */
package app.value;

public interface ValueSetter<T> extends ValueHolder {

    void setValue(T value);

}
