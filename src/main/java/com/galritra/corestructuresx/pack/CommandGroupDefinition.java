/*
 * Named command group made of weighted entries, each a command list.
 */
package com.galritra.corestructuresx.pack;

import java.util.List;

public record CommandGroupDefinition(String id, List<CommandEntry> entries) {
}
