package com.dorrezo.clacks.io;

/**
 * Fields of an interface are implicitly public, static and final, so every implementation and
 * caller shares these values.
 */
public interface Bundle {
    final long TIMEOUT_IN_MILLIS = 5000;
    final int MAX_SKIPS_BEFORE_SLEEP = 500;

    /**
     * Read next record from bundle
     * @return Next record from the bundle
     */
    public String read() throws InterruptedException;

    /**
     * Stop/Start the processing of a particular caste in this bundle
     * There is no concept of rebuilding or initialising a caste. A caste
     * begins processing as soon as it is unbarred
     * @param nCaste     Caste index
     * @param unbar      <code>True</code> if bar has to be removed, <code>false</code> otherwise
     * @return          <code>true</code> if the operation completed successfully, <code>false</code> otherwise
     */
    public boolean unbar(int nCaste, boolean unbar);
}
