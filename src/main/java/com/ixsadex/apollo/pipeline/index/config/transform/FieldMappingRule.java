package com.ixsadex.apollo.pipeline.index.config.transform;

import java.util.Map;

/**
 * A rule of the index pipeline that maps a document's field from its source name to its target name.
 */
public class FieldMappingRule {

  public enum Operation {
    MOVE
  }

  private final String source;
  private final String target;
  private final Operation operation;

  public FieldMappingRule(String source, String target, Operation operation) {
    this.source = source;
    this.target = target;
    this.operation = operation;
  }

  /**
   * Moves the value even when it is null, and overwrites any value already at the target. A map
   * without the source key is left as it was.
   */
  public <V> void apply(Map<String, V> fields) {
    if (Operation.MOVE == operation && fields.containsKey(source)) {
      fields.put(target, fields.remove(source));
    }
  }

}
