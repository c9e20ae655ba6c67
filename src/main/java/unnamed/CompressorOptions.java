package unnamed;

/**
 * Encoder settings: the window (a power of two, at most 64K, the farthest a copy reaches), how
 * many earlier positions a match search visits, and whether to tune for ratio (lazy matching,
 * full searches) or for speed (the first match of 16 bytes or more is taken).
 */
public final class CompressorOptions {

    private final int windowSize;
    private final int maxChain;
    private final boolean ratio;

    private CompressorOptions(int windowSize, int maxChain, boolean ratio) {
        this.windowSize = windowSize;
        this.maxChain = maxChain;
        this.ratio = ratio;
    }

    public static Builder forWindow(int windowSize) {
        return new Builder(windowSize);
    }

    public static final class Builder {

        private final int windowSize;
        /**
         * depth and ratio default to 0 and false, which means one chain step and speed mode unless
         * set.
         */
        private int depth;
        private boolean ratio;

        private Builder(int windowSize) {
            this.windowSize = windowSize;
        }

        /** A match search visits at most 2^depth earlier positions. */
        public Builder withDepth(int depth) {
            this.depth = depth;
            return this;
        }

        public Builder withSpeed() {
            ratio = false;
            return this;
        }

        public Builder withRatio() {
            ratio = true;
            return this;
        }

        public CompressorOptions build() {
            // A depth of 4 gives a chain of 16 positions. Java uses only the low five bits of the
            // shift count.
            return new CompressorOptions(windowSize, 1 << depth, ratio);
        }
    }

    public boolean isRatio() {
        return ratio;
    }

    public int windowSize() {
        return windowSize;
    }

    /**
     * Copies reach back at most the window size, which the two distance bytes hold for windows up
     * to 64K.
     */
    public int getMaxDistance() {
        return windowSize;
    }

    public int getMaxChain() {
        return maxChain;
    }

    public int getMinMatch() {
        // Shorter matches are stored as literals, since a copy symbol itself takes three bytes.
        return Symbol.MIN_COPY;
    }

    public int getMaxMatch() {
        return Symbol.MAX_COPY;
    }

    /** A literal run is flushed when it fills one symbol. */
    public int getBlockSize() {
        return Symbol.MAX_LITERALS;
    }

    public boolean isLazy() {
        return ratio;
    }

    /** Matches up to this length are tried against one starting a byte later. */
    public int getNiceLength() {
        return getMaxMatch();
    }

    /** A match this long ends the search. */
    public int getGoodLength() {
        return ratio ? getMaxMatch() : 16;
    }
}
