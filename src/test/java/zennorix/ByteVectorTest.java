/*
 * Exercises ByteVector as an editable byte buffer: locating a tag's offset, reading an element's
 * bytes, replacing text with longer text, and turning the result back into a string or bytes.
 */
package zennorix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ByteVectorTest {

    @Test
    public void findsReadsAndReplacesElementData() {
        ByteVector vector = new ByteVector();
        vector.appendString("<r><a>abcdefgh</a></r>");
        // The tag "<a>" starts at offset 3, right after "<r>".
        assertEquals(3, vector.find("<a>"));
        assertEquals("abcdefgh", new String(vector.getElement("a")));
        assertNull(vector.getElement("b"));
        vector.replace("cd", "WXYZ");
        assertEquals("<r><a>abWXYZefgh</a></r>", vector.toString());
        assertArrayEquals("<r><a>abWXYZefgh</a></r>".getBytes(), vector.toBytes());
        // The element must still read the same after a large append.
        vector.appendString(" ".repeat(300));
        assertEquals("abWXYZefgh", new String(vector.getElement("a")));
    }
// End of ByteVectorTest class
}
