/*
 * Severity of a validation issue; its name begins each user line.
 */
package com.galritra.corestructuresx.validation;

public enum ValidationSeverity {
    ERROR,
    WARNING
}
