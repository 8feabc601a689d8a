package mellevex.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the file names that start with a text (mode 1, the one mode there is).
 */
public class FilterNames implements FilenameFilter
{
	private final String m_text;

	public FilterNames( String text, int mode )
	{
		m_text = text;
	}

	public boolean accept( File dir, String name )
	{
		return( name.startsWith( m_text ));
	}
}
