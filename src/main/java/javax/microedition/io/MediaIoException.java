/*
 * An IOException subtype; neither constructor sets a message or a cause.
 */
package javax.microedition.io;

import java.io.IOException;

public final class MediaIoException extends IOException {
   public MediaIoException() {}
   public MediaIoException(byte code) { }
}
