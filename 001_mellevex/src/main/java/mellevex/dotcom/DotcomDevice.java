package mellevex.dotcom;

/**
 * A device of the server tree, as kept in the target table.
 */
public class DotcomDevice
{
	private final String  m_id;
	private final boolean m_dbOnly;
	private final boolean m_multipleClusters;
	private final boolean m_noObjectTable;

	DotcomDevice( String id, boolean dbOnly, boolean multipleClusters, boolean noObjectTable )
	{
		m_id               = id;
		m_dbOnly           = dbOnly;
		m_multipleClusters = multipleClusters;
		m_noObjectTable    = noObjectTable;
	}

	public String getId() { return m_id; }

	/** a CWL server */
	public boolean isDbOnly() { return m_dbOnly; }

	/** a multiple-enterprise server */
	public boolean hasMultipleClusters() { return m_multipleClusters; }

	/** an objectless server */
	public boolean isNoObjectTable() { return m_noObjectTable; }
}
