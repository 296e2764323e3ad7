package com.galritra.corestructuresx.validation;

import java.util.ArrayList;
import java.util.List;

/**
 * Issues in the order they were found, so /csx validate lists them as the loader met them. The
 * list is mutable because the loader adds a duplicate-id error after a pack is already built.
 */
public final class ValidationReport {
    private final List<ValidationIssue> issues = new ArrayList<>();

    public void add(ValidationIssue issue) {
        issues.add(issue);
    }

    public void addAll(ValidationReport report) {
        issues.addAll(report.issues);
    }

    public List<ValidationIssue> issues() {
        return List.copyOf(issues);
    }

    public long errorCount() {
        return count(ValidationSeverity.ERROR);
    }

    public long warningCount() {
        return count(ValidationSeverity.WARNING);
    }

    public boolean hasErrors() {
        return errorCount() > 0;
    }

    private long count(ValidationSeverity severity) {
        return issues.stream().filter(issue -> issue.severity() == severity).count();
    }
}
