/*
 * Runs the Data Matrix X12 and Text encoders on six messages. show encodes each message into a
 * fresh EncoderContext and prints the codewords as numbers, how many input characters were
 * consumed, the mode chosen next and the symbol's data capacity. If encoding is refused, it prints
 * the exception message instead.
 */
package encoding;

import org.junit.Test;

/** Encodes messages in the Data Matrix X12 mode (X12Encoder) and Text mode (TextEncoder). */
public class EncodingExample {
    @Test
    public void run() {
        show(new X12Encoder(), "ABC>123*XYZ");
        show(new X12Encoder(), "AB12CD34ef");
        show(new TextEncoder(), "hello world 42");
        show(new TextEncoder(), "Mixed Case!");
        show(new TextEncoder(), "abcdefg");
        // X12's character set holds only CR, *, >, space, digits and capital letters, so this
        // message starts with a character outside it.
        show(new X12Encoder(), "a lowercase start");
    }

    private static void show(BaseEncoder encoder, String message) {
        EncoderContext context = new EncoderContext(message);
        try {
            encoder.encode(context);
        } catch (IllegalArgumentException e) {
            System.out.println(encoder.getClass().getSimpleName() + " \"" + message + "\": " + e.getMessage());
            return;
        }
        StringBuilder codewords = new StringBuilder();
        for (char codeword : context.getCodewords().toCharArray()) {
            codewords.append(' ').append((int) codeword);
        }
        System.out.println(encoder.getClass().getSimpleName() + " \"" + message + "\":" + codewords
            + " | encoded " + context.pos + " of " + message.length() + " characters, then mode "
            + context.getNewEncoding() + ", symbol capacity " + context.getSymbolInfo().getDataCapacity());
    }
}
