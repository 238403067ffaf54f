/*
 * Declares a final MediaResource subclass that adds no members.
 */
package javax.microedition.media;

public final class Timer2 extends MediaResource {}
