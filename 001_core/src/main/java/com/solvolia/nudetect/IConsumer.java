package com.solvolia.nudetect;

/** Receives a single value. */
public interface IConsumer<T> {
    /**
     * A single abstract method, so Kotlin and Java callers can pass a lambda.
     */
    void accept(T t);
}
