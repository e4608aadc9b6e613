/*
 * Abstract logging sink with printf-style arguments. formatMessage gives subclasses one formatting
 * rule: a null message becomes "NULL", and empty or argument-free messages are returned unchanged.
 */
package com.quaranix.fpscan.internal;

public abstract class Logger
{
	public abstract void logInfo(String message, Object... args);
	
	public abstract void logError(String message, Object... args);
	
	public abstract void logErrorWithCause(Throwable cause, String message, Object... args);
	
	public abstract void logWarning(String message, Object... args);
	
	public abstract void logWarningWithCause(Throwable cause, String message, Object... args);
	
	protected static String formatMessage(String message, Object[] args)
	{
		if (message == null)
		{
			return "NULL";
		}
		if(message.isEmpty())
		{
			return message;
		}
		// Without arguments a message is never formatted, so a message like "100%" is returned as
		// it is.
		if (args == null || args.length == 0)
		{
			return message;
		}
		return String.format(message, args);
	}
}
