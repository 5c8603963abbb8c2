package com.ixrirel.Model;

/**
 * The server's answer to a request for a one-time code.
 */
public class SendOtp {
    String message;

    public String getMessage() {
        return message;
    }
}
