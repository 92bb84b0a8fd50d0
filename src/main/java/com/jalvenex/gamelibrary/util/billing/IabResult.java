package com.jalvenex.gamelibrary.util.billing;

/**
 * The outcome of a billing operation: response 0 is success, anything else a failure.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        // Only 0 counts as success; every other code, negative ones too, is a failure.
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // A null message prints as "null".
        return "IabResult: " + message + " (response " + response + ")";
    }
}
