package com.solvolia.nudetect.exceptions;

/** Thrown when a decoded JSON map does not match the expected message shape. */
public class JsonDecodeException extends Exception {
    /**
     * A checked exception, so every fromMap caller must catch or declare it.
     */
    public JsonDecodeException(String message) {
        super(message);
    }
}
