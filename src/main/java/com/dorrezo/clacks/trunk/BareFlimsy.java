/*
 * Holds a message object and string-keyed meta data in memory, with the meta keys as the iteration
 * order. Clone and merge copy references, not the objects they point to.
 */
package com.dorrezo.clacks.trunk;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BareFlimsy extends Flimsy {
	
	private final Map<String, Object> meta;
	private Object message = null;
	
	public BareFlimsy() {
		meta = new HashMap<String, Object>();
	}
	
	public void wipe() {
		meta.clear();
		message = null;
	}
	
	@Override
	public <T> T getMessage() {
		return (T) message;
	}
	
	@Override
	public <T> void setMessage(T message) {
		this.message = message;
	}

	@Override
	public <T> void setMeta(String key, T value) {
		meta.put(key, value);
	}

	@Override
	public <T> T getMeta(String key) {
		return (T) meta.get(key);
	}
	
	@Override
	public BareFlimsy clone() {
		// The copy gets its own navigation instances, so a label set on this flimsy's JUMP is not
		// carried over.
		BareFlimsy copy = new BareFlimsy();
		copy.message = message;
		
		for (Map.Entry<String, Object> entry : meta.entrySet()) {
			copy.meta.put(entry.getKey(), entry.getValue());
		}
		
		return copy;
	}
	
	@Override
	public void merge(Flimsy from) {
		// Overwrites the message even with null, and keeps meta keys that exist only here.
		this.message = from.<Object>getMessage();
		for (String key : from) {
			meta.put(key, from.<Object>getMeta(key));
		}
	}
	
	@Override
	public String toString() {
		return message == null ? null : message.toString();
	}

	@Override
	public Iterator<String> iterator() {
		return meta.keySet().iterator();
	}

}
