/*
 * A growable array list of objects, starting with 4 slots and doubling when full (4, 8, 16).
 * removeAt shifts the tail left and nulls the freed slot. indexOf matches null entries by null and
 * others by equals from a start index, and remove and contains build on it.
 */
package unnamed;

public final class 	ObjectList
{
	private Object[]	elements;
	private int			count;
	
	
	public ObjectList()
	{
		elements = new Object[ 4 ];
	}
	
	
	public final void add( Object obj )
	{
		if( elements.length <= count )
		{
			Object[] temp = new Object[ elements.length << 1 ];
			System.arraycopy( elements, 0, temp, 0, count );
			
			elements = temp;
		}

		elements[ count++ ] = obj;
	}
	
	
	public final int size()
	{
		return count;
	}
	
	
	/**
	 * Only the array length is checked, so an index between count and the capacity returns null
	 * instead of throwing.
	 */
	public final Object get( int index )
	{
		return elements[ index ];
	}
	
	
	public final void clear()
	{
		for( int i = 0; i < count; i++ )
			elements[ i ] = null;
			
		count = 0;
	}
	
	
	public final boolean remove( Object obj )
	{
		int idx = indexOf( obj, 0 );
		
		if( idx >= 0 )
		{
			removeAt( idx );
			return true;
		}
		
		return false;
	}
	
	
	public final void removeAt( int index )
	{
		int num = count - index - 1;
		
		if( num > 0 )
			System.arraycopy( elements, index + 1, elements, index, num );
	
		elements[ --count ] = null;
	}
	
	
	public final int indexOf( Object obj, int index )
	{
		int i;
		
		if( obj == null )
		{
			for(i = index; i < count; i++ )
			{
				if( elements[ i ] == null )
					return i;
			}
		}
		else for( i = index; i < count; i++ )
		{
			if( obj.equals( elements[ i ] ) )
				return i;
		}
		return -1;
	}
	
	
	public final boolean isEmpty()
	{
		return ( count == 0 ) ? true : false;
	}
	
	
	public final boolean contains( Object obj )
	{
		if( indexOf( obj, 0 ) >= 0 )
			return true;
		else
			return false;
	}
}
