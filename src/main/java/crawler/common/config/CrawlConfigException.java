/*
 * Checked exception that FS.validateConfig declares for rejected settings.
 */
package crawler.common.config;

public class CrawlConfigException extends Exception {
}
