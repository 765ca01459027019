/*
 * Declares a final class with no members, so it holds no state or behavior.
 */
package app.ui2;

public final class EmptyMarker {}
