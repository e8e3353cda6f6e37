package t3.utils.gui.keystore;

import t3.utils.crypto.MasterKey;

/**
 * A {@code BiConsumer} which may throw a generic checked exception
 */
public interface ThrowingPairConsumer
{
    /**
     * Receives two master keys, and any checked exception goes straight to the caller.
     */
    void accept( MasterKey t, MasterKey u ) throws Exception;
}
