/*
 * Reports a failed filesystem operation as an IOException, with an optional underlying cause.
 */
package crawler.common.filesystem;

import java.io.IOException;

public class FSException extends IOException {

  public FSException(String message) {
    super(message);
  }

  public FSException(String message, Throwable cause) {
    super(message, cause);
  }

}
