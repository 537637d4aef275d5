package com.dorrezo.clacks.journal;

/**
 * A class that uses Journal keys for access.
 *
 */
public interface Journaler {

  /**
   * Grants access to the Journaler.
   *
   * A grant operation <b>may</b> be followed by a relinquish on the {@link Journal}
   *  object itself, but not necessarily so.
   * A grant operation may also be the first call to the journaler by the Journal.
   *
   * @param key JournalKey associated with the access
   */
  public void grant(JournalKey key);

}
