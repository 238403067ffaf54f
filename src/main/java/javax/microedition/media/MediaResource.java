package javax.microedition.media;

/**
 * Common base of Clip, Sound, Sprite and Timer2.
 */
public abstract class MediaResource {
}
