/*
 * Checked exception that carries an integer agent error code in mError, set by every constructor.
 */
package com.pelvador.AmAgent;

public class AgentException extends Exception{
	
	private static final long serialVersionUID = 1L;
	
	public int mError = 1;

	public AgentException(int error)
	{
		super();
		mError = error;
	}

	public AgentException(int error, String detailMessage)
	{
		super(detailMessage);
		mError = error;
	}

	public AgentException(int error, String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
		mError = error;
	}

	public AgentException(int error, Throwable throwable)
	{
		super(throwable);
		mError = error;
	}

	/**
	 * Ignores any detail message: new AgentException(5, "x").getMessage() gives "(Agent error
	 * code=5)".
	 */
	@Override
	public String getMessage()
	{
		return "(Agent error code=" + String.valueOf(mError) + ")";
	}
	
}
