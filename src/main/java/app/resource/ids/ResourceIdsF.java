/*
 * Declares four public int constants, each with its own fixed value.
 */
package app.resource.ids;

public final class ResourceIdsF
{
	public static final int firstId = 2131558554;
	public static final int secondId = 2131558804;
	public static final int thirdId = 2131558807;
	public static final int fourthId = 2131558811;
}
