/*
 * Supplies a SymbolCoder whose end marker is Symbol.EOD; Lz77Encoder.finish() passes one to the
 * sink as its last item.
 */
package unnamed;

public final class EodCoder extends SymbolCoder {
    @Override
    public final Symbol endMarker() {
        return Symbol.EOD;
    }
}
