// Stand-in for the device-side 3DS SDK: unchecked error thrown by the stand-in API.
package org.emvco.threeds.core.exceptions;

public class InvalidInputException extends RuntimeException {
    public InvalidInputException(String message, Throwable cause) { super(message, cause); }
}
