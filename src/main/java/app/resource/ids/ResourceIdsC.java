/*
 * Declares three public int constants whose fixed values are consecutive.
 */
package app.resource.ids;

public final class ResourceIdsC
{
	public static final int firstId = 2131165845;
	public static final int secondId = 2131165846;
	public static final int thirdId = 2131165847;
}
