/*
 * Defines the filesystem operations a crawler uses, with items addressed by path strings. Crawl
 * calls validateConfig, then init, then open. It then queries exists, isDirectory,
 * getDirectoryListing, metadata and content, and finally calls shutdown. Most queries throw
 * FSException. Metadata pairs each field's value with its type, and FSUtils.checkOpen compares
 * isOpen against an expected state.
 */
package crawler.common.filesystem;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;

import java.util.Map;

/**
 * A filesystem that the crawler reads: paths name its items, which are directories or files.
 */
public interface FS {

  void init(CrawlConfig.View<FS> config) throws ComponentInitException;

  void open() throws FSException;

  void close() throws FSException;

  void shutdown();

  String getFileSeparator();

  String getScheme();

  String getAbsolutePath(String path) throws FSException;

  boolean exists(String path) throws FSException;

  String getName(String path) throws FSException;

  String getParent(String path) throws FSException;

  boolean isDirectory(String path) throws FSException;

  boolean isOpen();

  String[] getDirectoryListing(String directoryPath) throws FSException;

  long getLastModified(String path) throws FSException;

  int getLength(String filePath) throws FSException;

  Map<String, Metadata> getMetadata(String path) throws FSException;

  byte[] read(String filePath) throws FSException;

  void read(String filePath, byte[] bytes) throws FSException;

  void validateConfig(CrawlConfig.View config) throws CrawlConfigException;

  class Metadata {
    public final Object value;
    public final Class<?> type;

    public Metadata(Object value, Class<?> type) {
      this.value = value;
      this.type = type;
    }
  }

}
