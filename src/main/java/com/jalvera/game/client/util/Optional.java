/*
 * An optional value based on null: a null value means absent, and one shared EMPTY instance stands
 * for every empty Optional, whatever its type. The factories pick between a new instance and
 * EMPTY, and every accessor and map branch on whether value is null.
 */
package com.jalvera.game.client.util;

import java.util.NoSuchElementException;

/**
 * A value that may be absent, built on this package's own functional interfaces.
 */
public final class Optional<T> {

    /**
     * Holds no value, so the unchecked cast in empty works for any type.
     */
    private static final Optional<?> EMPTY = new Optional<>(null);

    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    /**
     * Throws NullPointerException for a null value; use ofNullable when the value may be null.
     */
    public static <T> Optional<T> of(T value) {
        if (value == null) {
            throw new NullPointerException("value");
        }
        return new Optional<>(value);
    }

    public static <T> Optional<T> ofNullable(T value) {
        return value == null ? empty() : new Optional<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    public boolean isPresent() {
        return value != null;
    }

    public boolean isEmpty() {
        return value == null;
    }

    /**
     * Throws NoSuchElementException when empty.
     */
    public T get() {
        return orElseThrow();
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }

    public T orElseGet(Supplier<? extends T> supplier) {
        // The supplier runs only when the Optional is empty.
        return value != null ? value : supplier.get();
    }

    public T orElseThrow() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    public <X extends Throwable> T orElseThrow(Supplier<? extends X> exceptionSupplier) throws X {
        if (value == null) {
            // If the supplier returns null, the throw statement raises a NullPointerException
            // instead.
            throw exceptionSupplier.get();
        }
        return value;
    }

    public void ifPresent(Consumer<? super T> action) {
        if (value != null) {
            action.accept(value);
        }
    }

    public void ifPresentOrElse(Consumer<? super T> action, Runnable emptyAction) {
        // Exactly one of the two callbacks runs.
        if (value != null) {
            action.accept(value);
        } else {
            emptyAction.run();
        }
    }

    /**
     * A null result of the mapper gives an empty Optional.
     */
    public <U> Optional<U> map(Function<? super T, ? extends U> mapper) {
        // On an empty Optional the mapper is never called.
        if (value == null) {
            return empty();
        }
        return ofNullable(mapper.apply(value));
    }
}
