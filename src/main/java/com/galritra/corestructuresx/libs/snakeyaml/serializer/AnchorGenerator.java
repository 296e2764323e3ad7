/*
 * Contract for choosing the anchor name a YAML node gets during serialization.
 */
package com.galritra.corestructuresx.libs.snakeyaml.serializer;

import org.yaml.snakeyaml.nodes.Node;

public interface AnchorGenerator {
   String nextAnchor(Node node);
}
