package io.branch.referral;

/**
 * Stand-in for Branch's BranchError, as handed to link creation callbacks. The stand-in never
 * fails to make a link, so none is made.
 */
public class BranchError {
    private final String message;

    public BranchError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
