/*
 * Declares an empty class with no members.
 */
package com.telveno.livestream;

public class LiveStreamGlide {
}
