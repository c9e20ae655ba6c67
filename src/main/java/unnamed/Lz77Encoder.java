package unnamed;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

public final class Lz77Encoder {
    /**
     * 15-bit hash with a 5-bit shift per byte. After three updates the oldest byte is shifted out,
     * so a hash depends only on the last three bytes added.
     */
    private static final int    HASH_BITS  = 15;
    private static final int    HASH_SIZE  = 1 << HASH_BITS;
    private static final int    HASH_MASK  = HASH_SIZE - 1;

    private static final int    HASH_SHIFT = 5;
    private static final int    HASH_NMASK = 0xFF;

    private static final SymbolCoder eodCoder = new EodCoder();

    private final int[] headTable;
    private final int[] prevTable;
    private final byte[] window;

    private final OutputSink sink;
    private final int windowMask;
    private int pendingSkips;
    private int blockStart;
    private boolean primed;
    private int lookahead;
    private int position;
    private int matchPos = -1;
    private int hash;

    private final CompressorOptions params;

    public Lz77Encoder(CompressorOptions params, OutputSink sink) {
        this.params = Objects.requireNonNull(params, "params");
        this.sink = Objects.requireNonNull(sink, "callback");

        int windowSize = params.windowSize();
        // New data fills the upper half and slideWindow moves it down. windowMask works as a
        // modulus only when windowSize is a power of two.
        window = new byte[windowSize << 1];
        windowMask = windowSize - 1;
        headTable = new int[HASH_SIZE];
        Arrays.fill(headTable, -1);
        prevTable = new int[windowSize];
    }

    public final void write(byte[] input, int offset, int length) throws IOException {
        int wnd = params.windowSize();

        // Input goes in pieces that end at a multiple of the window size, so the window is full
        // when it slides and the slide drops only bytes already encoded.
        while (length > 0) {
            int piece = Math.min(length, wnd - ((position + lookahead) & windowMask));
            appendToWindow(input, offset, piece);
            offset += piece;
            length -= piece;
        }
    }

    public final void finish() throws IOException {
        if (blockStart != position || lookahead > 0) {
            position += lookahead;
            emitLiterals();
        }

        sink.accept(eodCoder);
    }

    // --- Core LZ77 Engine ---

    private static int updateHash(int hash, byte value) {
        // Masking to 0..255 keeps negative bytes from sign-extending into the hash.
        return ((hash << HASH_SHIFT) ^ (value & HASH_NMASK)) & HASH_MASK;
    }

    private void appendToWindow(byte[] input, int offset, int length) throws IOException {
        if (length > (window.length - position - lookahead))
            slideWindow();

        System.arraycopy(input, offset, window, position + lookahead, length);
        lookahead += length;

        if (!primed && lookahead >= params.getMinMatch())
            primeHash();

        if (primed) encodeWindow();
    }

    private void slideWindow() throws IOException {
        int wnd = params.windowSize();

        // A pending literal run that starts in the lower half is emitted before the copy below
        // overwrites those bytes.
        if (blockStart != position && blockStart < wnd) {
            emitLiterals();
            blockStart = position;
        }

        System.arraycopy(window, wnd, window, 0, wnd);
        position -= wnd;
        matchPos -= wnd;
        blockStart -= wnd;

        for (int i = 0; i < HASH_SIZE; i++) {
            int p = headTable[i];
            // Entries into the discarded half become -1, which ends their chains.
            headTable[i] = (p >= wnd) ? p - wnd : -1;
        }

        for (int i = 0; i < wnd; i++) {
            int p = prevTable[i];
            prevTable[i] = (p >= wnd) ? p - wnd : -1;
        }
    }

    private void primeHash() {
        // Prime the hash with the first two bytes
        for (int i = 0; i < 2; i++) {
            // Only the first two bytes are hashed here, and insertHash adds the third for each
            // position.
            hash = updateHash(hash, window[i]);
        }
        primed = true;
    }

    private void encodeWindow() throws IOException {
        int minMatch = params.getMinMatch();
        boolean lazy = params.isLazy();
        int niceLength = params.getNiceLength();

        while (lookahead >= minMatch) {
            // Positions skipped by the last copy are hashed in order before the next search,
            // because the rolling hash advances one byte per insert.
            insertPendingPositions();

            int matchLen = 0;
            int candidatePos;

            // Core LZ77 Match Logic
            if ((candidatePos = insertHash(position)) != -1 
                && candidatePos - position <= params.getMaxDistance()) 
            {
                matchLen = findLongestMatch(candidatePos);

                // --- Lazy Matching Optimization ---
                // If we found a match, check if the NEXT byte has a better one
                if (lazy && matchLen <= niceLength && lookahead > minMatch) {
                    // If the lazy match wins, position has moved on by one and the byte left
                    // behind stays in the pending literal run.
                    matchLen = tryLazyMatch(matchLen);
                }
            }

            // Decide: Copy or Literal

            if (matchLen >= minMatch) {
                // 1. Flush literals
                if (blockStart != position) {
                    emitLiterals();
                    blockStart = -1; // Set flag that literals are flushed
                }

                // 2. Emit copy
                emitCopy(matchLen);

                // 3. Update state
                insertMatchPositions(matchLen);
                lookahead -= matchLen;
                position += matchLen;
                blockStart = position;

            } else {
                // No match found, treat as literal
                lookahead--;
                position++;

                // Periodic flush for large literal blocks
                if (position - blockStart >= params.getBlockSize()) {
                    emitLiterals();
                    blockStart = position;
                }
            }
        }
    }

    private int insertHash(int pos) {
        // Moves hash to the last byte of the three-byte sequence starting at pos
        hash = updateHash(hash, window[pos - 1 + 3]);

        int head = headTable[hash];
        prevTable[pos & windowMask] = head;
        headTable[hash] = pos;
        return head;
    }

    private int tryLazyMatch(int currentBestLen) {
        // Save state
        int oldMatchPos = matchPos;
        // matchPos is saved because findLongestMatch overwrites it for any match of at least
        // minMatch, even one no longer than the current best.
        int oldHash = hash;

        // Look at position + 1
        lookahead--;
        position++;
        int nextCandidate = insertHash(position);

        // Remember the previous chain head so the insertion can be undone
        int oldPrevVal = prevTable[position & windowMask];

        int nextLen = findLongestMatch(nextCandidate);

        if (nextLen > currentBestLen) {
            // Found better match at next position.
            return nextLen;
        } else {
            // Not better, revert to old match
            matchPos = oldMatchPos;
            headTable[hash] = oldPrevVal;
            hash = oldHash;
            position--;
            lookahead++;
            return currentBestLen;
        }
    }

    private void insertMatchPositions(int matchLen) {
        // Insert all positions we skipped in the main loop so they are searchable
        int insertLimit = Math.min(matchLen - 1, lookahead - 3);
        for (int i = 1; i <= insertLimit; i++) {
            insertHash(position + i);
        }
        pendingSkips = matchLen - insertLimit - 1;
    }

    private void insertPendingPositions() {
        while (pendingSkips > 0) {
            insertHash(position - (pendingSkips--));
        }
    }

    // --- LZ77 Emitters ---

    private void emitCopy(int length) throws IOException {
        sink.accept(new Copy(position - matchPos, length));
    }

    private void emitLiterals() throws IOException {
        sink.accept(new Literal(window, blockStart, position - blockStart));
    }

    // --- Match Finder ---

    private int findLongestMatch(int chainHead) {
        // Starting at minMatch - 1 means only matches of at least minMatch replace it and set
        // matchPos.
        int bestLen = params.getMinMatch() - 1;
        // Capping at lookahead keeps the comparison inside bytes already written.
        int maxLen = Math.min(params.getMaxMatch(), lookahead);
        int limit = Math.max(0, position - params.getMaxDistance());
        // Good Length Optimization (Early Exit)
        // If we find a match >= good length, stop searching
        int goodLen = Math.min(maxLen, params.getGoodLength());
        int chainLimit = params.getMaxChain();
        int j = 0;

        // Chains run from newer to older positions. The walk stops at the first entry beyond the
        // maximum distance or after maxChain steps.
        while (j < chainLimit && chainHead >= limit) {
            int len = 0;
            while (len < maxLen && window[chainHead + len] == window[position + len]) len++;

            if (len > bestLen) {
                bestLen = len;
                matchPos = chainHead;
                if (len >= goodLen) break;
            }

            chainHead = prevTable[chainHead & windowMask];
            j++;
        }
        return bestLen;
    }
}
