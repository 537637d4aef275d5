/*
 * Grants access per sack index from a boolean array, and denies any index outside the array.
 */
package com.dorrezo.clacks.schedule;

public class AccessMask implements Access {
    private boolean[] access;

    public AccessMask(boolean[] access) {
        this.access = access;
    }

    @Override
    public boolean hasAccess(int sackIndex) {
        if (sackIndex < 0 || sackIndex >= access.length) {
            return false;
        }

        return access[sackIndex];
    }

    @Override
    public Access and(Access rhs) {
        // The result keeps this mask's length, so rhs permissions beyond it are dropped. For
        // example, [true,true,false] AND an rhs granting only index 1 gives [false,true,false].
        boolean[] ans = new boolean[access.length];

        for (int sackIndex = 0; sackIndex < access.length; ++sackIndex) {
            ans[sackIndex] = access[sackIndex] & rhs.hasAccess(sackIndex);
        }

        return new AccessMask(ans);
    }
}
