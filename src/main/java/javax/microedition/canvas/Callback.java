/*
 * Declares an empty interface with no methods or constants.
 */
package javax.microedition.canvas;

public interface Callback {}
