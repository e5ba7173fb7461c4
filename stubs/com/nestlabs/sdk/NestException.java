// Stand-in for the Nest cloud SDK: a failed request.
package com.nestlabs.sdk;

public class NestException extends Exception {
    public NestException(String message) {
        super(message);
    }
}
