package com.dorrezo.clacks.journal;

/**
 * Skeletal implementation of a {@link Journal}.
 *
 */
public abstract class AbstractJournal implements Journal {

  /**
   * Single lock shared by all keys this journal issues. It allows one WRITE key or any number of
   * READ keys.
   */
  protected final JournalLock lock;

  /**
   * New journal instance.
   */
  protected AbstractJournal() {
    lock = new JournalLock();
  }

  @Override
  public boolean request(Journaler journaler, JournalKey.Mode mode) {

    // Create key
    JournalKey key = new JournalKey(mode);

    // Try to obtain lock to Journal
    if (!lock.tryLock(key))
      return false;

    // Success - Grant access
    journaler.grant(key);
    return true;
  }

  @Override
  public void relinquish(JournalKey key) {
    // The key is released from the lock first. Expiring it then makes canAccess reject any later
    // use of the same key.
    lock.unlock(key);
    key.expire();
  }

  @Override
  public void close() throws JournalException {
    // Every outstanding key is expired, so no holder can read or write after close.
    for (JournalKey key: lock.unlockAll()) {
      key.expire();
    }
  }

}
