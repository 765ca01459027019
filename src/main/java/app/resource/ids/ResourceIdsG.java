/*
 * Declares one public int constant, singleId, with a fixed value.
 */
package app.resource.ids;

public final class ResourceIdsG
{
	public static final int singleId = 2131888169;
}
