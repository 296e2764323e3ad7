/*
 * Checked exception whose message explains why the configuration failed to load.
 */
package com.galritra.corestructuresx.config;

public final class ConfigLoadException extends Exception {
    public ConfigLoadException(String message) {
        super(message);
    }
}
