/*
 * Turns a JSON object into a PathAction from PathActions. "none" and "delete" need nothing more,
 * while "move" goes to the path given in "target".
 */
package com.dorrezo.clacks.assemble;

import com.dorrezo.clacks.io.PathAction;
import com.dorrezo.clacks.io.PathActions;
import com.dorrezo.clacks.util.JSONUtil;

import java.nio.file.Paths;

import org.json.simple.JSONObject;

public class PathActionAssembler
{
	public static final String tagType = "type";
	
	public static final String tagType_Delete = "delete";
	public static final String tagType_Move = "move";
	public static final String tagType_None = "none";
	
	public static final String tagTarget = "target";
	
	public static PathAction assemble(JSONObject json)
	{
		String type = (String)JSONUtil.parse(json, tagType);
		
		if (tagType_None.equals(type)) {
			return PathActions.none();
			
		} else if (tagType_Delete.equals(type)) {
			return PathActions.delete();
			
		} else {
			// The target is read for every type other than none and delete, and this happens
			// before the move check. An unknown type is therefore parsed for a target before
			// UNSUPPORTED is raised.
			String target = (String)JSONUtil.parse(json, tagTarget);
			
			if (tagType_Move.equals(type)) {
				return PathActions.move(Paths.get(target));
				
			} else {
				throw new AssembleException(AssembleException.BreakDownType.UNSUPPORTED, type);
			}
		}
	}
}
