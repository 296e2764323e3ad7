/*
 * Unchecked SnakeYAML error type for serialization failures, carrying only a message.
 */
package com.galritra.corestructuresx.libs.snakeyaml.serializer;

import org.yaml.snakeyaml.error.YAMLException;

public class SerializerException extends YAMLException {
   private static final long serialVersionUID = 2632638197498912433L;

   public SerializerException(String message) {
      super(message);
   }
}
