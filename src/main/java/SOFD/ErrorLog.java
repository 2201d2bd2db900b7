package SOFD;

/**
 * Prints an error caught by the canvas, with the place it was caught.
 */
final class ErrorLog
{
	static void log(Exception e, String where)
	{
		System.out.println((new StringBuffer()).append("SOFD ").append(where).append(": ").append(e).toString());
	}
}
