/*
 * Unchecked exception raised while building objects from JSON configuration. It is tagged with a
 * BreakDownType that says how the input failed, and its message is built from that type plus a
 * caller's addendum.
 */
package com.dorrezo.clacks.assemble;

import com.dorrezo.clacks.ClacksException;

public class AssembleException extends ClacksException
{
	private static final long serialVersionUID = -6957527473717064238L;
	
	public enum BreakDownType
	{
		MALFORMED,
		MISSING,
		NULL,
		UNSUPPORTED,
	}

	private final BreakDownType type;
	
	public AssembleException(BreakDownType type )
	{
		// The cast selects the String constructor of the parent, so the message stays null.
		super((String)null);
		this.type = type;
	}

	public AssembleException(BreakDownType type, String addendum)
	{
		super(makeMessage(type, addendum));
		this.type = type;
	}
	
	public AssembleException(BreakDownType type, String addendum, Throwable t)
	{
		super(makeMessage(type, addendum), t);
		this.type = type;
	}
	
	public BreakDownType getType()
	{
		return type;
	}
	
	/**
	 * Builds the message from the type and the addendum; for example, MISSING with "slots" gives
	 * "Missing slots". NULL ignores the addendum and yields an empty string.
	 */
	private static String makeMessage(BreakDownType type, String addendum)
	{
		switch (type) {
		
		case MALFORMED:
			return "Bad value: " + addendum;
		
		case MISSING:
			return "Missing " + addendum;
			
		case NULL:
			return "";
			
		case UNSUPPORTED:
			return "Unsupported Configuration: " + addendum;
			
		default:
			return null;
		}
	}
}
