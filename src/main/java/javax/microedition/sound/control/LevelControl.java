/*
 * A Control that reports an integer volume level.
 */
package javax.microedition.sound.control;

import javax.microedition.sound.Control;

public interface LevelControl extends Control {
   int getVolume();
}
