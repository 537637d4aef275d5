package com.dorrezo.clacks.journal;

import com.dorrezo.clacks.ClacksException;

import org.json.simple.JSONObject;

/**
 * A keyed store of JSON pages. Access goes through keys handed to a Journaler, and close expires
 * every key.
 */
public interface Journal extends AutoCloseable {

  /**
   * Request a {@link JournalKey} for journal access.
   * There will only be one instance of {@link JournalKey.Mode.WRITE} key at a given timwe or
   *  multiple instances of {@link JournalKey.Mode.READ} keys. Note the multiplicity of READ keys.
   * Calling this method if the required access is not available will return immediately.
   * @param journaler {@link Journaler} with which the key will be associated
   * @param mode Mode of the key
   * @return <b>true</b> if access is granted, <b>false</b> otherwise
   */
  public boolean request(Journaler journaler, JournalKey.Mode mode);

  /**
   * Relinquish a key. Relinquished keys cannot be reused - any subsequent
   *  operations using the provided key will fail.
   * Note: This method does not correlate a key to a journaler.
   *  Therefore, relinquishing a non-expired key is allowed.
   * @param key to be relinquished
   */
  public void relinquish(JournalKey key);

  /**
   * Write the json object to the journal.
   * If access mode is {@link JournalKey.Mode.READ} then <i>nothing</i> should be written.
   * @param key Journal key
   * @param entry object to write to the journal
   */
  public void write(JournalKey key, JSONObject entry);

  /**
   * Read the last entry written into the journal
   * @param key Journal key
   * @return The last written value or <i>null</i>
   */
  public JSONObject read(JournalKey key);

  /**
   * Cleanly relinquishes all {@link JournalKeys} issued and
   *  thereby locks on the journal.
   */
  @Override
  public void close() throws JournalException;

  /**
   * write and read throw this without a throws clause, so it is an unchecked exception.
   */
  public static class JournalException extends ClacksException {
    
    private static final long serialVersionUID = -5788760050095975219L;

    public JournalException(String message) {
      super(message);
    }

    public JournalException(String message, Throwable t) {
      super(message, t);
    }

    public JournalException(Throwable t) {
      super(t);
    }
  }
}
