/*
 * Checked exception; the cause constructor keeps only the cause's message.
 */
package unnamed;

public final class ApiException extends Exception
{

	public ApiException(String message)
	{
		super( message );
	}

	public ApiException( Throwable cause )
	{
		super( cause.getMessage() );
	}
}
