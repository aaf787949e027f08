package app.files;

import com.mivilin.ignition.android.model.LMIFile;

import java.util.Comparator;

public class FileComparator implements Comparator<LMIFile> {

	/**
	 * 1 sorts by name, 2 by size, 3 by creation date, 4 by extension, and any other mode by name.
	 */
	int sortMode = -1;
	boolean ascending = true;

	public FileComparator(int sortMode, boolean ascending)
	{
		this.sortMode = sortMode;
		this.ascending = ascending;
	}

	@Override
	public int compare(LMIFile lhs, LMIFile rhs)
	{
		// A drive is compared by its full path when it has one.
		String lhsName =lhs.isDrive() && lhs.getFullPath()!=null?lhs.getFullPath():lhs.getName();
		String rhsName =rhs.isDrive() && rhs.getFullPath()!=null?rhs.getFullPath():rhs.getName();
		int result = lhsName.compareToIgnoreCase(rhsName);

		switch(sortMode)
		{
			case 1:
				//Nothing to do, default response is compare name
				break;
			case 3:
				result = lhs.getCreateDate().compareTo(rhs.getCreateDate());
				break;
			case 4:
				// The result is 0 only when there is no dot. For "a.txt" it is 2, giving "txt".
				// A name without a dot has an empty extension; if neither has a dot, the name order is kept.
				int lhsIndex = lhs.getName().lastIndexOf('.')+1;
				int rhsIndex = rhs.getName().lastIndexOf('.')+1;

				if(lhsIndex>0 || rhsIndex>0)
				{
					String lhsExtension = lhsIndex>0 ? lhs.getName().substring(lhsIndex) : "";
					String rhsExtension = rhsIndex>0 ? rhs.getName().substring(rhsIndex) : "";

					if(lhsExtension != null && rhsExtension!= null)
					{
						result = lhsExtension.compareToIgnoreCase(rhsExtension);
					}
				}
				break;
			case 2:
				// Equal sizes keep the name comparison. Different sizes only give -1 or 1.
				if(lhs.getSize()!= rhs.getSize())
				{
					if(lhs.getSize() > rhs.getSize())
					{
						result = 1;
					}
					else
					{
						result = -1;
					}
				}
				break;
		}

		// Equal values are ordered by name
		if(result == 0)
		{
			result = lhsName.compareToIgnoreCase(rhsName);
		}

		// Reverse for descending order
		if(!ascending)
		{
			// Reversing comes before grouping, so drives and directories stay on top in both
			// orders.
			result = -result;
		}

		//Drives on the top, then directories
		if(lhs.isDrive() && rhs.isDrive())
		{
			//Nothing to do
		}
		else if(lhs.isDrive() && !rhs.isDrive())
		{
			result = -1;
		}
		else if(rhs.isDrive() && !lhs.isDrive())
		{
			result = 1;
		}
		else if(lhs.isDirectory() && rhs.isDirectory())
		{
			//Nothing to do
		}
		else if(lhs.isDirectory() && !rhs.isDirectory())
		{
			result = -1;
		}
		else if(rhs.isDirectory() && !lhs.isDirectory())
		{
			result = 1;
		}

		return result;
	}
}
