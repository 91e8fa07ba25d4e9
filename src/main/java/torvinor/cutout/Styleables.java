/*
 * Gives the WorkspaceList attribute array of the generated R class a second name under Styleable.
 */
package torvinor.cutout;

/**
 * Attribute sets read by index by the app's views.
 */
public class Styleables
{
	public static final class Styleable
	{
		/** 0 with "new", 1 with "more", 2 exclude current, 3 selected color. */
		public static final int[] WorkspaceList = R.styleable.WorkspaceList;
	}
}
