/**
 * Byte consumer interface.
 */
public interface ByteHandler {



    /**
     * Processes a single byte.
     *
     * @param value the byte to handle
     */
    void handleByte(byte value);

}
