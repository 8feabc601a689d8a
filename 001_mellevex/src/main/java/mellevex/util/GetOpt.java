package mellevex.util;

/**
 * Command line option parser in the manner of getopt(3). The option string names the
 * option letters; a letter followed by ':' takes an argument ("-d 2020" or "-d2020").
 * Parsing stops at the first word that is not an option, or after "--".
 */
public class GetOpt
{
	private final String[] m_args;
	private final String   m_options;
	private int            m_index    = 0;
	private int            m_char     = 0;
	private String         m_argument = null;
	private int            m_error    = 0;

	public GetOpt( String[] args, String options )
	{
		m_args    = args;
		m_options = options;
	}

	/**
	 * @return the next option letter, "?" for an unknown option or a missing argument
	 *         (getError is then non-zero), or null when no options are left
	 */
	public String getNextOption()
	{
		m_argument = null;
		if( 0 == m_char ) {
			if( m_index >= m_args.length || !m_args[ m_index ].startsWith( "-" ) || "-".equals( m_args[ m_index ] ))
				return( null );
			if( "--".equals( m_args[ m_index ] )) {
				++m_index;
				return( null );
			}
			m_char = 1;
		}
		String word   = m_args[ m_index ];
		char   option = word.charAt( m_char++ );
		int    pos    = m_options.indexOf( option );
		boolean last  = m_char >= word.length();

		if( ':' == option || pos < 0 ) {
			m_error = 1;
			option  = '?';
		} else if( pos + 1 < m_options.length() && ':' == m_options.charAt( pos + 1 )) {
			if( !last ) {
				m_argument = word.substring( m_char );
			} else if( m_index + 1 < m_args.length ) {
				m_argument = m_args[ ++m_index ];
			} else {
				m_error = 2;
				option  = '?';
			}
			last = true;
		}
		if( last ) {
			++m_index;
			m_char = 0;
		}
		return( String.valueOf( option ));
	}

	public String getArgument()
	{
		return( m_argument );
	}

	public int getError()
	{
		return( m_error );
	}
}
