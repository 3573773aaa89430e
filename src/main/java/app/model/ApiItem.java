/*
 * Holds one value of type T, readable through getValue but with no setter.
 */
package app.model;

public class ApiItem<T> {
    private T value;

    public T getValue() {
        return value;
    }
}
