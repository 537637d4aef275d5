package com.dorrezo.clacks.journal;

/**
 * Key for read/write access to a {@link Journal}.
 *
 */
public final class JournalKey {

  public enum Mode {READ, WRITE};

  /**
   * Fixed at creation. JournalLock decides grants and write access from it.
   */
  public final Mode mode;

  /**
   * Only ever changes from false to true, so an expired key cannot be revived.
   */
  private boolean isExpired;

  /**
   * Creates a JournalKey. The lock must be explicitly obtained from a journal object.
   * @param mode Mode of the key
   */
  public JournalKey(Mode mode) {
    this.mode = mode;
    this.isExpired = false;
  }

  /**
   * Expires the key. An expired key cannot be used for further access operations
   *  on the journal.
   */
  public void expire() {
    this.isExpired = true;
  }

  /**
   * Checks if the key has been relinquished.
   * @return <b>true</b> if the key has been expired. False otherwise
   */
  public boolean isExpired() {
    return this.isExpired;
  }

}
