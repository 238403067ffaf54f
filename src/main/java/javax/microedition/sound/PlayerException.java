/*
 * A checked exception type that declares no members of its own.
 */
package javax.microedition.sound;

public final class PlayerException extends Exception {
}
