/*
 * Registers Google Drive as a filesystem-style connector type. The constructor passes a category,
 * description and display label to FSAndaType, getFSClass names GoogleDriveFS as the backing
 * filesystem, and getFSProperties exposes its three OAuth settings. getGlobalStaticProperties
 * returns a fixed set of crawl settings that turn off tree restriction, CSV and archive splitting,
 * and security trimming. One extra field-mapping rule moves the driveMimeType metadata that
 * GoogleDriveFS emits into driveMimeType_s.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingRule;

import crawler.common.filesystem.FS;
import crawler.common.filesystem.impl.GoogleDriveFS;

import java.util.HashMap;
import java.util.Map;

public class GoogleDriveAndaType extends FSAndaType {
  protected GoogleDriveAndaType() {
    super("Filesystem", "Google Drive file storage", "Google Drive");
  }

  @Override
  public Class<? extends FS> getFSClass() {
    return GoogleDriveFS.class;
  }

  @Override
  public String[] getFSProperties() {
    // Built from GoogleDriveFS's own property-name constants, so these names stay in step with the
    // keys that GoogleDriveFS.init reads.
    return new String[] {
      GoogleDriveFS.CLIENT_ID_PROP,
      GoogleDriveFS.CLIENT_SECRET_PROP,
      GoogleDriveFS.REFRESH_TOKEN_PROP
    };
  }

  @Override
  public Map<String, Object> getGlobalStaticProperties() {
    // Double-brace initialisation makes an anonymous HashMap subclass; every call builds a fresh
    // map, so a caller that edits the result does not change what later calls return.
    return new HashMap<String, Object>() {
      {
        put("restrictToTree", false);
        put("restrictToTreeAllowSubdomains", false);
        put("restrictToTreeUseHostAndPath", false);
        put("restrictToTreeIgnoredHostPrefixes", null);
        // A one-element array holding a wildcard, in place of a list of named schemes.
        put("legalURISchemes", new String[]{"*"});
        put("includeExtensions", null);
        put("excludeExtensions", null);
        put("includeRegexes", null);
        put("excludeRegexes", null);
        put("rewriteLinkScript", null);
        put("splitCSV", false);
        put("csvFormat", null);
        put("csvWithHeader", false);
        put("csvIDColumn", null);
        put("csvDelimeterOverride", null);
        put("csvCommentOverride", null);
        put("csvCharacterSetOverride", null);
        put("splitArchives", false);
        put("trackEmbeddedIDs", false);
        put("reevaluateCrawlDBOnStart", false);
        put("enable_security_trimming", false);
        put("fetchDelayMSPerHost", false);
      }
    };
  }

  @Override
  public FieldMappingRule[] getAdditionalFieldMappingRules() {
    // GoogleDriveFS.getMetadata puts the Drive MIME type under driveMimeType, and this MOVE rule
    // takes that field to driveMimeType_s.
    return new FieldMappingRule[] {
      new FieldMappingRule("driveMimeType", "driveMimeType_s", FieldMappingRule.Operation.MOVE)
    };
  }

}
