/*
 * Passes hasNext and next straight to the FingerPrint's own iterator, which is taken once at
 * construction; remove keeps the Iterator default.
 */
package mellevex.jsputil;

import java.util.Iterator;

/**
 * Iterator over the entries of a FingerPrint.
 */
public class FPIterator implements Iterator<ObjectFingerPrint>
{
	private final Iterator<ObjectFingerPrint> m_it;

	FPIterator( FingerPrint fp )
	{
		m_it = fp.iterator();
	}

	public boolean hasNext()
	{
		return( m_it.hasNext() );
	}

	public ObjectFingerPrint next()
	{
		return( m_it.next() );
	}
}
