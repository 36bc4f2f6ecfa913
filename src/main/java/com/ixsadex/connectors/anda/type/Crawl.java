/*
 * Runs a command-line crawl of a Google Drive datasource. It turns name=value arguments into
 * settings, requires the type's filesystem properties plus startLinks, then builds a configuration
 * and creates, validates, initialises and opens the type's filesystem. It walks each start link
 * that exists depth-first. It passes each file's metadata through the type's mapping rules, then
 * prints the file's path, length, date, fields and content. The filesystem is shut down after the
 * last start link.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingRule;

import crawler.common.config.CrawlConfig;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Crawls a Google Drive datasource, set by {@code name=value} arguments, and prints each file as a document.
 */
public final class Crawl {

  public static void main(String[] args) throws Exception {
    Map<String, Object> settings = new HashMap<>();
    for (String arg : args) {
      String[] nameAndValue = arg.split("=", 2);
      settings.put(nameAndValue[0], nameAndValue[1]);
    }
    FSAndaType type = new GoogleDriveAndaType();
    List<String> required = new ArrayList<>(Arrays.asList(type.getFSProperties()));
    required.add("startLinks");
    for (String name : required) {
      // An empty value such as startLinks= is a non-null empty string and passes this check.
      if (null == settings.get(name)) {
        System.err.println("Missing setting: " + name);
        // Exit code 2 marks a missing setting, and 1 marks a failed open.
        System.exit(2);
      }
    }

    Map<String, Object> global = new HashMap<>(type.getGlobalStaticProperties());
    // The comma-separated start links become the global array read back later; for example
    // root,abc gives {root, abc}.
    global.put("startLinks", ((String) settings.get("startLinks")).split(","));
    CrawlConfig.View<FS> config = new CrawlConfig(global).view(settings);
    // The type's filesystem class needs a public no-argument constructor.
    FS fs = type.getFSClass().getDeclaredConstructor().newInstance();
    fs.validateConfig(config);
    fs.init(config);
    try {
      fs.open();
    } catch (FSException e) {
      // Printing the whole cause chain shows the underlying error behind a wrapping FSException.
      for (Throwable cause = e; null != cause; cause = cause.getCause()) {
        System.err.println(cause.getMessage());
      }
      System.exit(1);
    }

    for (String startLink : config.getGlobalStringArray("startLinks")) {
      if (fs.exists(startLink)) {
        crawl(fs, type.getAdditionalFieldMappingRules(), startLink);
      } else {
        System.out.println("Not found: " + startLink);
      }
    }
    fs.shutdown();
  }

  /**
   * Recurses into directories and prints only files, so a directory produces no line of its own.
   */
  private static void crawl(FS fs, FieldMappingRule[] rules, String path) throws FSException {
    if (fs.isDirectory(path)) {
      for (String child : fs.getDirectoryListing(path)) {
        crawl(fs, rules, child);
      }
      return;
    }
    // The TreeMap copy prints fields in key order and lets the rules rename keys without touching
    // the map the filesystem returned.
    Map<String, FS.Metadata> fields = new TreeMap<>(fs.getMetadata(path));
    for (FieldMappingRule rule : rules) {
      rule.apply(fields);
    }
    System.out.println("Document " + path + " (" + fs.getLength(path) + " bytes, modified "
                       + new Date(fs.getLastModified(path)) + ")");
    for (Map.Entry<String, FS.Metadata> field : fields.entrySet()) {
      System.out.println("  " + field.getKey() + ": " + field.getValue().value);
    }
    System.out.println("  content: " + new String(fs.read(path), StandardCharsets.UTF_8));
  }

}
