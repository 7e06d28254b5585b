package zennorix;

import java.util.List;
import java.util.Vector;

/**
 * This is a vector that honors bytes I am using it to store large blocks of data,
 * its easy to trim down the blocks after rather than rip each and every byte apart.
 * @see Vector
 */
public class ByteVector extends Vector {

    public ByteVector() {}

    public ByteVector(List list) {
        super(list);
    }

    /**
     * Returns this vector as the conversion of its byte elements to a String.
     * @return The vector contents returned as a String.
     */
    public String toString() {
        // Every element must be a Byte, or the cast below throws ClassCastException. The bytes are
        // decoded with the platform default charset.
        int len = this.size();
        byte[] bytes = new byte[len];
        Object[] objects = this.toArray();
        Byte thisByte;
        for (int i = 0;i < len;i++) {
            thisByte = (Byte)objects[i];
            bytes[i] = thisByte.byteValue();
        }
        return new String(bytes);
    }
    /**
     * Returns this vector as the conversion of its byte elements to an array of bytes
     * @return The vector contents returned as a byte[] array.
     */
    public byte[] toBytes() {
        // Same Byte-only rule as toString; an empty vector yields an empty array.
        int len = this.size();
        byte[] bytes = new byte[len];
        Object[] objects = this.toArray();
        Byte thisByte;
        for (int i = 0;i < len;i++) {
            thisByte = (Byte)objects[i];
            bytes[i] = thisByte.byteValue();
        }
        return bytes;
    }
    /**
     * Finds the given String and inserts the replacement onto the byte vector
     * @param target The String to replace with the replacement String.
     * @param text The String to replace with.
     */
    public void replace(String target, String text) {
        byte[] targetBytes = target.getBytes();
        byte[] textBytes = text.getBytes();
        int textLen = textBytes.length;
        int targetLen = targetBytes.length;
        Byte thisByte;
        // Number of start positions where the whole target fits: size 10 and target length 3 give
        // starts 0 to 7, so len ends as 8.
        int len = this.size()-targetLen;
        len++; // a match may end on the last byte
        boolean found = false;
        int at = 0;
        while ( !found && at < len) {
            thisByte = (Byte)this.get(at);
            // The target must be non-empty, since its first byte is read on every step.
            if (thisByte.byteValue() == targetBytes[0]) {
                found = true;
                for (int i = 1;i < targetLen; i++) {
                    Byte listByte = (Byte)this.get(at+i);
                    if (listByte.byteValue() == targetBytes[i]) continue;
                    found = false;
                    break;
                }
            }
            at++;
        }
        if (found) {
            // at was advanced once past the matching start, so step back to it.
            at--;
            // Only the first occurrence is replaced. The replacement bytes are inserted one by one
            // at the old start, so the two lengths may differ.
            removeRange(at, at+targetLen);
            for (int i = at;i < at+textLen; i++) add(i,textBytes[i-at]);
        }
    }
    /**
     * Finds and returns the given elements byte data designated XML
     * @param name The name of the element holding the data to return.
     * @return The data between <name>data</name> returned as a byte[] array.
     */
    public byte[] getElement(String name) {
        byte[] result = null;
        String startTag = "<"+name+">";
        int start = this.find(startTag);
        // A missing start tag returns null.
        if (start >-1) {
            String endTag = "</"+name+">";
            int end = this.find(endTag);
            int nameLen = name.length();
            // Skip past "<name>": name "Data" adds 4+2, moving start to the first data byte.
            start += nameLen+2;
            // A missing end tag (-1) or an empty element leaves result null.
            if (end > start) {
                int len = end-start;
                result = new byte[len];
                for (int i = start;i < end;i++) {
                    Byte listByte = (Byte)this.get(i);
                    result[i-start] = listByte.byteValue();
                }
            }
        }
        return result;
    }
    /**
     * Finds a string and returns its index. If it is not found it returns -1.
     * @param target The string to search for - case sensitive.
     * @return The position (index) that the target starts on in the byte stream that
     * this vector of bytes represents.
     */
    public int find(String target) {
        int targetLen = target.length();
        byte[] targetBytes = target.getBytes();
        Byte thisByte;
        int len = this.size()-targetLen;
        len++; // a match may end on the last byte
        boolean found = false;
        int at = 0;
        while ( !found && at < len) {
            thisByte = (Byte)this.get(at);
            if (thisByte.byteValue() == targetBytes[0]) {
                found = true;
                for (int i = 1;i < targetLen; i++) {
                    Byte listByte = (Byte)this.get(at+i);
                    if (listByte.byteValue() == targetBytes[i]) continue;
                    found = false;
                    break;
                }
            }
            at++;
        }
        if (!found) at= -1;
        else {
            // Step back from the position after the match to its start.
            at--;
        }
        return at;
    }
    public void appendString(String text) {
        byte[] bytes = text.getBytes();
        int len = bytes.length;
        for (int i = 0;i < len;i++)  {
            this.add(bytes[i]);
            // Runs at i = 0, 100000, 200000 and so on, printing progress and requesting a garbage
            // collection.
            if  (i%100000 ==0)  {
                System.out.println("completed " + i);
                Runtime.getRuntime().gc();
            }
        }

    }

    public void appendBytes(byte[] bytes) {
        int len = bytes.length;
        for (int i = 0;i < len;i++)  add(bytes[i]);
    }

    public void appendBytes(byte[] bytes, int count) {
        int len = bytes.length;
        if (len > count) len = count;
        for (int i = 0;i < len;i++)  add(bytes[i]);
    }

    public void appendBytes(byte[] bytes, int start, int count) {
        if (bytes == null) return;
        int len = start+count;
        // The end is clamped to the array: length 10, start 8, count 5 copies indices 8 and 9.
        if (len > bytes.length) len = bytes.length;
        for (int i = start;i < len;i++)  add(bytes[i]);
    }
// End of ByteVector Class
}
