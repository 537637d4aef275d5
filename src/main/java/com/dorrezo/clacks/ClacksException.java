/*
 * Unchecked base exception for the package, with constructors for a message, a message plus cause,
 * or a cause alone.
 */
package com.dorrezo.clacks;

public class ClacksException extends RuntimeException
{
	private static final long serialVersionUID = 8384171676733620750L;

public ClacksException(String message)
  {
    super(message);
  }
  
  public ClacksException(String message, Throwable t)
  {
    super(message, t);
  }
  
  public ClacksException(Throwable t)
  {
  	super(t);
  }
}
