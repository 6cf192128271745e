/*
 * Returns the pool's characters from the offset up to, but not including, the next '~'; an offset
 * inside an entry gives that entry's tail.
 */
package codec;

/**
 * Reads the SDK's string pools: a pool is a run of entries, each ended by '~', and an offset names
 * the entry that starts there. The entry is returned as it stands.
 */
public final class StringDecoder {

    public static final StringDecoder INSTANCE = new StringDecoder();

    public static CharSequence decode(String pool, int offset) {
        // With no '~' after the offset, indexOf gives -1 and substring throws
        // StringIndexOutOfBoundsException.
        return pool.substring(offset, pool.indexOf('~', offset));
    }
}
