// Stand-in for the Nest cloud SDK: result of an asynchronous request.
package com.nestlabs.sdk;

public interface Callback {
    void onSuccess();

    void onFailure(NestException exception);
}
