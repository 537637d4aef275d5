/*
 * Keeps one read bit for each constant of the layout's scanner enum, so a bundle can bar or unbar
 * each caste while it runs. Subclasses check canRead before fetching that caste's scanner with
 * getScanner. Every caste starts unbarred.
 */
package com.dorrezo.clacks.io;

import com.dorrezo.clacks.layout.Layout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractBundle<K extends Enum<K>> implements Bundle {
    private final Layout<K> layout;

    protected final Selector selector;

    protected final K[] bundles;
    protected final long timeoutInMillis;
    /**
     * Bit i set means caste i may be read. It changes only inside unbar, under the instance lock,
     * while canRead reads it without locking.
     */
    protected volatile long readMask;

    private static final Logger logger = LogManager.getLogger(AbstractBundle.class);

    public AbstractBundle(Layout<K> layout, long timeOutInMillis) {
        this.layout = layout;
        bundles = layout.getScannerCaste().getEnumConstants();
        selector = layout.getSelector();
        timeoutInMillis = timeOutInMillis;

        // Sets the low bit for each caste; for example, three constants give (1 << 3) - 1 = 7,
        // binary 111.
        this.readMask = (1L << bundles.length) - 1;
    }

    @Override
    public boolean unbar(int nCaste, boolean noBar) {
        if (nCaste < 0 || nCaste >= bundles.length) {
            logger.warn(String.format("Invalid caste index: %d. Ignoring", nCaste));
            return false;
        } else {
            synchronized (this) {
                if (noBar) {
                    readMask |= (1L << nCaste);
                    logger.info(String.format("Unbarring %s", bundles[nCaste].name()));
                    return true;
                }

                readMask &= ~(1L << nCaste);
                logger.info(String.format("Barring %s", bundles[nCaste].name()));
                return true;
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected Scanner<String> getScanner(int focus) {
        return (Scanner<String>) layout.getScanner(bundles[focus]);
    }

    protected boolean canRead(int focus) {
        return (readMask & (1L << focus)) != 0;
    }
}
