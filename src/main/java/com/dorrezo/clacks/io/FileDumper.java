/*
 * Writes strings to one file as UTF-8, creating the file or truncating it when it is opened, and
 * flushes after every write.
 */
package com.dorrezo.clacks.io;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Simple file dumper. Writes to the file from its start
 *
 */
public class FileDumper implements Dumper<String> {
    protected final BufferedWriter writer;
    protected final Path path;

    public FileDumper(Path path) {
    	this.path = path;
		try {
	        writer = Files.newBufferedWriter(path, Charset.forName("UTF-8"));
		} catch (IOException e) {
			// Open and write failures surface as the unchecked DumperException, which names the
			// path.
			throw new Dumper.DumperException(String.format("Could not open file at %s", path.toString()), e);
		}
    }
    
    @Override
    public void dump(String data) {
    	try {
			writer.write(data);
	    	// Flushing each record puts it into the file at once rather than leaving it in the
	    	// writer's buffer, as Dumper asks.
	    	writer.flush();
		} catch (IOException e) {
			throw new Dumper.DumperException(String.format("Unable to write to file at %s", path.toString()), e);
		}
    }
    
	@Override
	public void close() throws Exception {
		if (writer != null) {
			writer.close();
		}
	}
}
