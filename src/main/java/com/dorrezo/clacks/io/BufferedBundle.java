/*
 * Read side of a bundle that is buffered on a background thread, with start and stop controls.
 */
package com.dorrezo.clacks.io;

public interface BufferedBundle {
    void startBuffering();
    void stopBuffering();
    String take();
    String poll();
}
