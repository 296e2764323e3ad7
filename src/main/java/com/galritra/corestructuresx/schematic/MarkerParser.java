/*
 * Parses marker sign text laid out as header, type, data and an optional radius on successive
 * lines. The result is a MarkerParseResult holding either a ParsedMarker or an error message.
 * hasMarkerHeader gates parse by matching the trimmed first line to the configured header,
 * ignoring case when built to.
 */
package com.galritra.corestructuresx.schematic;

import java.util.Locale;

public final class MarkerParser {
    private final String header;
    private final boolean caseInsensitiveHeader;

    public MarkerParser(String header, boolean caseInsensitiveHeader) {
        this.header = header;
        this.caseInsensitiveHeader = caseInsensitiveHeader;
    }

    public boolean hasMarkerHeader(String[] lines) {
        if (lines == null || lines.length == 0 || lines[0] == null) {
            return false;
        }
        return caseInsensitiveHeader ? header.equalsIgnoreCase(lines[0].trim()) : header.equals(lines[0].trim());
    }

    public MarkerParseResult parse(String[] lines) {
        if (!hasMarkerHeader(lines)) {
            return new MarkerParseResult(null, "not a CoreStructuresX marker");
        }
        // Missing or null lines read as empty strings through line, so a short array fails with a
        // message rather than an exception.
        String typeLine = line(lines, 1).trim();
        if (typeLine.isBlank()) {
            return new MarkerParseResult(null, "missing marker TYPE");
        }
        // The type is matched ignoring case, using locale-independent upper-casing, while the
        // error message quotes the text as written.
        String normalizedType = typeLine.toUpperCase(Locale.ROOT);
        MarkerType type;
        if ("ORIGIN".equals(normalizedType)) {
            type = MarkerType.ORIGIN;
        } else if ("CONNECTOR".equals(normalizedType)) {
            type = MarkerType.CONNECTOR;
        } else if ("COMMAND".equals(normalizedType)) {
            type = MarkerType.COMMAND;
        } else {
            return new MarkerParseResult(null, "unknown CSX marker TYPE \"" + typeLine + "\". Valid values: ORIGIN, CONNECTOR, COMMAND.");
        }
        String data = line(lines, 2).trim();
        return switch (type) {
            // ORIGIN accepts blank data and always gets radius 0. The other types need non-blank
            // data and read a radius from the fourth line.
            case ORIGIN -> new MarkerParseResult(new ParsedMarker(type, data), null);
            case CONNECTOR -> data.isBlank()
                    ? new MarkerParseResult(null, "CONNECTOR DATA must be a group id.")
                    : new MarkerParseResult(new ParsedMarker(type, data, optionalPositiveInteger(line(lines, 3))), null);
            case COMMAND -> data.isBlank()
                    ? new MarkerParseResult(null, "COMMAND DATA must be a command group id.")
                    : new MarkerParseResult(new ParsedMarker(type, data, optionalPositiveInteger(line(lines, 3))), null);
        };
    }

    private static String line(String[] lines, int index) {
        return lines.length > index && lines[index] != null ? lines[index] : "";
    }

    /**
     * Anything that is not a positive int becomes 0: blank, "abc", "-3", "0" or a value too large
     * for int all give 0, while " 12 " gives 12.
     */
    private static int optionalPositiveInteger(String value) {
        String trimmed = value.trim();
        if (trimmed.isBlank()) {
            return 0;
        }
        try {
            int parsed = Integer.parseInt(trimmed);
            return parsed > 0 ? parsed : 0;
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
