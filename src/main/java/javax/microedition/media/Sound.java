/*
 * Declares a final MediaResource subclass whose constructors do nothing, ignoring the type byte.
 */
package javax.microedition.media;

public final class Sound extends MediaResource {
  public Sound() {}

  public Sound(byte type) {}
}
