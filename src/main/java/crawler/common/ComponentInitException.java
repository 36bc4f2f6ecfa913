/*
 * Checked exception that FS.init declares when initialisation fails.
 */
package crawler.common;

public class ComponentInitException extends Exception {
}
