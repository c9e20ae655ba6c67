package unnamed;

/**
 * One token of the compressed stream, named by its first byte: 0 ends the data; 1 to 127 is a run
 * of that many literal bytes, which follow it; 128 to 255 is a copy of (byte - 125) bytes from
 * earlier output, at the distance less one that the two little-endian bytes after it hold.
 */
public final class Symbol {

    public static final Symbol EOD = new Symbol(0);

    static final int MAX_LITERALS = 127;
    static final int MIN_COPY = 3;
    static final int MAX_COPY = 130;

    final int code;

    private Symbol(int code) {
        this.code = code;
    }

    static Symbol literals(int count) {
        // Counts of 1 to 127 are used as the code itself.
        return new Symbol(count);
    }

    static Symbol copy(int length) {
        // Length 3 gives code 0x80 and length 130 gives 0xFF, which fills the copy range.
        return new Symbol(0x80 + length - MIN_COPY);
    }
}
