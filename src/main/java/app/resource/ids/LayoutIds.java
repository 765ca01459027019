/*
 * Declares one public int constant, layoutId, with a fixed value.
 */
package app.resource.ids;

public final class LayoutIds
{
	public static final int layoutId = 2130903071;
}
