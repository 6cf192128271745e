/*
 * Unchecked error the tests expect for refused input, such as a null context or an empty app id.
 */
package com.dx.mobile.risk;

public class DXRiskErrorException extends RuntimeException {

    public DXRiskErrorException(String message) {
        super(message);
    }

    public DXRiskErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
