package au.com.dorrodor.Common.FileSystem;

/**
 * Sort direction of a comparator: its default, or the ASCENDING or DESCENDING parameter.
 */
public abstract class fsFileComparatorBase implements fsFileComparatorInt
{
	private boolean isAscending;

	protected fsFileComparatorBase(boolean theDefaultAscending)
	{
		isAscending = theDefaultAscending;
	}

	public boolean isAscending()
	{
		return isAscending;
	}

	@Override
	public void setParameters(String theParameters)
	{
		// Case is ignored; any other value, null included, keeps the current direction.
		if (fsFileComparatorManager.PARAM_ASCENDING.equalsIgnoreCase(theParameters))
			isAscending = true;
		else if (fsFileComparatorManager.PARAM_DESCENDING.equalsIgnoreCase(theParameters))
			isAscending = false;
	}
}
