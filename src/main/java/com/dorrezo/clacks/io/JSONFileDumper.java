/*
 * Writes records as one JSON array: the constructor writes "[", each non-empty record after the
 * first gets a leading comma, and close writes "]". For example, dump("1"), dump(""), dump("2")
 * yield [1,2].
 */
package com.dorrezo.clacks.io;

import java.io.IOException;
import java.nio.file.Path;

public class JSONFileDumper extends FileDumper {
    private boolean isEmpty;
    
    public JSONFileDumper(Path path) {
        super(path);
        super.dump("[");
        isEmpty = true;
    }

    @Override
    public void dump(String data) {
    	if (data.isEmpty()) {
    		return;
    	}
    	try {
    		if (!isEmpty) {
                writer.write(",");
            }
			isEmpty = false;
			writer.write(data);
	    	writer.flush();
		} catch (IOException e) {
			throw new DumperException(String.format("Unable to write to file at %s", path.toString()), e);
		}
    }

    @Override
    public void close() throws Exception {
        if (writer != null) {
            // super.dump writes the bracket without a comma and flushes it before the writer
            // closes.
            super.dump("]");
        }
        super.close();
    }
}
