// Stand-in for the maker's functional library's Option: a value that may be absent.
package com.atlassian.fugue;

public final class Option<T> {
    private static final Option<?> NONE = new Option<>(null);
    private final T value;

    private Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> option(T value) {
        return value == null ? Option.<T>none() : new Option<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public boolean isEmpty() {
        return value == null;
    }

    public T get() {
        if (value == null) {
            throw new java.util.NoSuchElementException("none");
        }
        return value;
    }

    public T getOrElse(T other) {
        return value == null ? other : value;
    }

    public Option<T> orElse(Option<T> other) {
        return value == null ? other : this;
    }
}
