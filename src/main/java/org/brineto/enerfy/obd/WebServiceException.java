package org.brineto.enerfy.obd;

/**
 * Raised by DriveService when a backend call fails. The status code is the HTTP status of the
 * answer (404 = nothing there, 401 = unknown token), or 0 when no answer came at all (server down,
 * broken answer).
 */
public class WebServiceException extends Exception {
    private final int mStatusCode;

    public WebServiceException(int statusCode, String message) {
        super(message);
        mStatusCode = statusCode;
    }

    public WebServiceException(int statusCode, String message, Throwable cause) {
        super(message, cause);
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public String toString() {
        return String.format("WebServiceException(%d): %s", mStatusCode, getMessage());
    }
}
