/*
 * Declares four public int constants with fixed values, the last three consecutive.
 */
package app.resource.ids;

public final class ResourceIdsD
{
	public static final int firstId = 2131230991;
	public static final int secondId = 2131231465;
	public static final int thirdId = 2131231466;
	public static final int fourthId = 2131231467;
}
