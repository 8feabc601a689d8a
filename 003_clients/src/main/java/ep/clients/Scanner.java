package ep.clients;

/**
 * The scanning client. Its controls in this library use only its debug window.
 */
public class Scanner
{
    static DebugFrame m_debugFrame = new DebugFrame();
}
