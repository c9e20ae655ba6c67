package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes symbols to the compressed stream; its end marker, where it has one, comes last.
 */
public abstract class SymbolCoder {

    /**
     * The base coder writes only its end marker, and nothing when endMarker returns null.
     */
    void writeTo(OutputStream out) throws IOException {
        Symbol end = endMarker();
        if (end != null) {
            out.write(end.code);
        }
    }

    public Symbol endMarker() {
        return null;
    }
}
