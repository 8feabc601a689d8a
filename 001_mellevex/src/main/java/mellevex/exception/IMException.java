package mellevex.exception;

/**
 * Base exception of the mellevex server library.
 */
public class IMException extends Exception
{
	private static final long serialVersionUID = 1L;

	public IMException( String message )
	{
		super( message );
	}
}
