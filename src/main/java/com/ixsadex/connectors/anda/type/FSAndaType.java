package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingRule;

import crawler.common.filesystem.FS;

import java.util.Map;

/**
 * A datasource type whose items are read through an {@link FS}.
 */
public abstract class FSAndaType {

  protected final String category;
  protected final String description;
  protected final String label;

  protected FSAndaType(String category, String description, String label) {
    this.category = category;
    this.description = description;
    this.label = label;
  }

  public abstract Class<? extends FS> getFSClass();

  /** The names of the FS's own settings. */
  public abstract String[] getFSProperties();

  /** The crawl's global settings that this type fixes. */
  public abstract Map<String, Object> getGlobalStaticProperties();

  /** The rules that map this type's metadata fields in the index pipeline. */
  public abstract FieldMappingRule[] getAdditionalFieldMappingRules();

}
