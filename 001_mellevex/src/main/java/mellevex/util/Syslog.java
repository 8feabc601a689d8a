package mellevex.util;

/**
 * Writes log lines in the manner of syslog(3), to standard error: the facility, the
 * ident, the priority (0 emergency ... 7 debug) and the text.
 */
public class Syslog
{
	private final String m_ident;
	private final String m_facility;

	public Syslog( String ident, int option, String facility )
	{
		m_ident    = ident;
		m_facility = facility;
	}

	public void syslog( int priority, String text )
	{
		System.err.println( m_facility + " " + m_ident + "[" + priority + "]: " + text );
	}
}
