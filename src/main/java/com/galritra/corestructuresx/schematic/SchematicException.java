package com.galritra.corestructuresx.schematic;

/**
 * Checked, so every scan and paste caller has to turn a bad schematic into a validation issue or a
 * failure reason instead of letting it escape a tick.
 */
public final class SchematicException extends Exception {
    public SchematicException(String message) {
        super(message);
    }

    public SchematicException(String message, Throwable cause) {
        super(message, cause);
    }
}
