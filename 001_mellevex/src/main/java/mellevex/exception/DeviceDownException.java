package mellevex.exception;

/**
 * Thrown when a device of the server tree is marked down.
 */
public class DeviceDownException extends IMException
{
	private static final long serialVersionUID = 1L;

	public DeviceDownException( String device )
	{
		super( "Device is down: " + device );
	}
}
