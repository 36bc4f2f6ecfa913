/*
 * Holds filesystem helpers. checkOpen throws FSException, naming the scheme, when the open state
 * differs from the expected one.
 */
package crawler.common.filesystem;

public final class FSUtils {

  private FSUtils() {
  }

  public static void checkOpen(FS fs, boolean open) throws FSException {
    if (fs.isOpen() != open) {
      throw new FSException("The " + fs.getScheme() + " filesystem is " + (open ? "not open" : "already open"));
    }
  }

}
