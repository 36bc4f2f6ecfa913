/*
 * Describes a datasource read through a filesystem. A subclass supplies the FS class to create,
 * the setting names it requires, fixed global settings and extra field mapping rules, and Crawl
 * uses all four to run a crawl.
 */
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

  public abstract String[] getFSProperties();

  public abstract Map<String, Object> getGlobalStaticProperties();

  public abstract FieldMappingRule[] getAdditionalFieldMappingRules();

}
