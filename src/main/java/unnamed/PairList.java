package unnamed;

import java.util.Vector;

//==============================================
//
// PairList Class
//
//==============================================
public final class PairList
	{

	//
	// Declarations
	//

	public Vector keys;
	/**
	 * Holds values index for index with keys; add is the only method here that grows both
	 * together.
	 */
	public Vector values;

	//--------------------------------------------------
	// Constructor
	//--------------------------------------------------
	public PairList()
		{
		keys			= new Vector();
		values			= new Vector();

		}

	//--------------------------------------------------
	// Returns size of key/value pair list
	//
	// << return: Size of list
	//--------------------------------------------------
	public final int size()
		{
		// The key count stands for the pair count, which holds only while both vectors are grown
		// in step.
		return keys.size();
		}
	
	//--------------------------------------------------
	// Returns key
	//
	// >> index = Index to get key from
	//
	// << return: Key string
	//--------------------------------------------------
	public final String getKey(int index)
		{
		try
			{
			// An index out of range, or a non-String element, yields null instead of throwing.
			return (String)keys.elementAt(index);
			}
		catch(Exception ex)
			{
			return null;
			}
		}

	//--------------------------------------------------
	// Returns value
	//
	// >> index = Index to get value from
	//
	// << return: Value string
	//--------------------------------------------------
	public final String getValue(int index)
		{
		try
			{
			return (String)values.elementAt(index);
			}
		catch(Exception ex)
			{
			return null;
			}
		}

	//--------------------------------------------------
	// Adds a key/value pair to list
	//
	// >> key = Key to add
	// >> value = Data for key
	//--------------------------------------------------
	public final void add(String key, String value)
		{
		// Key and value are appended together so the same index addresses both halves of a pair.
		keys.addElement(key);
		values.addElement(value);
		}

	}
