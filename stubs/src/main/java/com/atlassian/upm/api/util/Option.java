// Stand-in for the host's optional value.
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

public class Option<T> {

    private final T value;

    private Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> none() {
        return new Option<>(null);
    }

    public static <T> Option<T> some(T value) {
        return new Option<>(value);
    }

    public boolean isDefined() {
        return value != null;
    }

    /**
     * @throws NoSuchElementException when no value is defined
     */
    public T get() {
        if (value == null) {
            throw new NoSuchElementException();
        }
        return value;
    }
}
