/*
 * Marker interface for the objects that SoundPlayer.getControl returns; it declares no methods.
 */
package javax.microedition.sound;

public interface Control {

}
