/*
 * Reads the correlation id from the SLF4J MDC, falling back to a random UUID.
 */
package org.cyvino.utils;

import java.util.UUID;

import org.slf4j.MDC;

public class ErrorUtils {
  private ErrorUtils() {
  }

  public static String getCorrelationId() {
    final String correlationId = MDC.get("correlation-id");
    if ( correlationId == null ) {
      // Not saved to the MDC; each such call returns a different id.
      return UUID.randomUUID().toString();
    }
    return correlationId;
  }
}
