package io.branch.referral;

/**
 * Stand-in for Branch's error type, under the one-letter name the app's code gives it in session
 * and reward callbacks.
 */
public class e {
    private final String message;

    public e(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
