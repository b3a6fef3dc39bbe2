/*
 * Stand-in for the old JRE's sun.misc.BASE64Decoder, gone from the JDK: decodeBuffer hands on to
 * java.util.Base64's MIME decoder.
 */
package sun.misc;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {

    public byte[] decodeBuffer(String texto) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(texto);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
    }
}
