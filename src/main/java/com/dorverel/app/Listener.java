/*
 * Declares an interface with no members, so implementing it requires no methods.
 */
package com.dorverel.app;

public interface Listener {
}
