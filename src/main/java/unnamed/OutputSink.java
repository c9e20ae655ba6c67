package unnamed;

import java.io.IOException;

/**
 * Takes each coder the encoder emits, in order.
 */
public interface OutputSink {

    /**
     * An IOException thrown here propagates out of the encoder call that emitted the coder.
     */
    void accept(SymbolCoder coder) throws IOException;
}
