package com.dorrezo.clacks.journal;

import java.util.ArrayList;
import java.util.List;

/**
 * An atomic object enforcing locks on the journal.
 */
final class JournalLock {

    /**
     * At most one write key. It is non-null only while readKeys is empty.
     */
    private JournalKey writeKey;
    /**
     * JournalKey does not override equals, so contains and remove match by identity.
     */
    private final List<JournalKey> readKeys;

    public JournalLock() {

        writeKey = null;
        readKeys = new ArrayList<>();
    }

    /**
     * Checks if access can be made using the key.
     * This will return false if the key has been expired
     * @param key
     * @param mode The mode to check for
     * @return <b>true</b> if access is allowed. <b>false</b> otherwise
     */
    public synchronized boolean canAccess(JournalKey key, JournalKey.Mode mode) {

        if (key.isExpired())
            return false;

        switch(mode) {

            case READ:
                // The holder of the write slot may also read.
                return (this.writeKey == key || this.readKeys.contains(key));

            case WRITE:
                // Writing needs both the held write slot and a WRITE-mode key.
                return (this.writeKey == key && key.mode == JournalKey.Mode.WRITE);
        }

        return false;
    }

    /**
     * Tries to lock the journal with a key.
     * @param key The key to use
     * @return <b>true</b> if able to lock the journal. <b>false</b> otherwise
     */
    public synchronized boolean tryLock(JournalKey key) {

        if (key.isExpired())
            return false;

        switch(key.mode) {

        case READ:
            if (this.writeKey != null)
                return false;

            // Locking again with the same key is idempotent and adds no duplicate.
            if(!this.readKeys.contains(key))
                this.readKeys.add(key);

            return true;

        case WRITE:
            // Re-entrant for the key already holding the write slot.
            if (this.writeKey == key)
                return true;

            // A writer needs exclusive access: no readers and no other writer.
            if (this.readKeys.isEmpty() && this.writeKey == null) {
                this.writeKey = key;
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Unlocks the journal for the key.
     * @param key The key to use
     */
    public synchronized void unlock(JournalKey key) {

        switch(key.mode) {

        case READ:
            this.readKeys.remove(key);
            break;

        case WRITE:
            // Only the holder clears the slot. Unlocking a different write key changes nothing.
            if (this.writeKey == key)
                this.writeKey = null;
            break;
        }
    }

    /**
     * Unlocks all keys - implicitly, expiring them.
     * @return Collection of keys
     */
    public synchronized Iterable<JournalKey> unlockAll() {

        // Keys are copied before clearing, so the caller can still expire them.
        List<JournalKey> keychain = new ArrayList<>();
        keychain.addAll(this.readKeys);
        if (this.writeKey != null)
            keychain.add(this.writeKey);

        this.readKeys.clear();
        this.writeKey = null;

        return keychain;
    }
}
