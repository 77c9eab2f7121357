package com.zenlevio.dawnofcivilization;

/**
 * Custom Exception class, to throw UserException("Error Message")
 * calling UserException(String message) performs super(message).
 */
 
public class UserException extends Exception
{    
    
	public UserException(String message)
	{
		super(message);
	}
}
