package com.galritra.corestructuresx.generation;

/**
 * Outcome of an admin operation. Failures are returned rather than thrown, so the command can
 * show the message in red and the plugin can log it, each without a try block.
 */
public record OperationResult(boolean success, String message) {
    public static OperationResult ok(String message) {
        return new OperationResult(true, message);
    }

    public static OperationResult fail(String message) {
        return new OperationResult(false, message);
    }
}
