package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Copy of length bytes from distance bytes back in the output.
 */
final class Copy extends SymbolCoder {

    private final int distance;
    private final int length;

    Copy(int distance, int length) {
        this.distance = distance;
        this.length = length;
    }

    @Override
    void writeTo(OutputStream out) throws IOException {
        out.write(Symbol.copy(length).code);
        // Distance 1 is stored as 0. out.write keeps the low 8 bits, so this writes the low byte,
        // then the high byte.
        out.write(distance - 1);
        out.write((distance - 1) >> 8);
    }
}
