package mellevex.util;

import java.util.Properties;

/**
 * A configuration read from a .prp (properties) file.
 */
public class IMPropsConfiguration
{
	private final Properties m_properties;

	IMPropsConfiguration( Properties properties )
	{
		m_properties = properties;
	}

	public Properties getProperties()
	{
		return( m_properties );
	}
}
