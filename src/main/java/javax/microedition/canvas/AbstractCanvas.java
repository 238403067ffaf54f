/*
 * Declares an abstract Displayable subclass that adds no members of its own.
 */
package javax.microedition.canvas;

public abstract class AbstractCanvas extends Displayable {}
