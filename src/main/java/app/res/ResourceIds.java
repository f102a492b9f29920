/*
 * Holds two integer resource identifiers named for large and small dimensions.
 */
package app.res;

public abstract class ResourceIds
{
	public static final int dimenLarge = 2131165281;
	public static final int dimenSmall = 2131165282;
}
