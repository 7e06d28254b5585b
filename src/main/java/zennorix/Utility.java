package zennorix;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Static helpers for the ZennoRix: picking elements out of the request XML
 * and reading and writing the files of the working folder.
 */
public class Utility {

    /**
     * Finds and returns the text of the given XML element.
     * @param name The name of the element holding the data to return.
     * @param xml The XML text to search.
     * @return The text between the first <name> and the first </name> after it,
     * or "" when xml is null or either tag is absent.
     */
    public static String getElement(String name, String xml) {
        // A null document is treated like one without the element, so callers never see null.
        if (xml == null) return "";
        String startTag = "<"+name+">";
        int start = xml.indexOf(startTag);
        if (start < 0) return "";
        // Skip the opening tag so only the content is returned: for "<a>xy</a>" and name "a",
        // start is 0 + 3 = 3 and end is 5, giving "xy".
        start += startTag.length();
        // Searching from start ignores any closing tag that comes before the opening one. With
        // nested elements of the same name, the content stops at the first closing tag.
        int end = xml.indexOf("</"+name+">", start);
        if (end < 0) return "";
        return xml.substring(start, end);
    }
    /**
     * Reads a whole file as UTF-8 text.
     * @param fileName The path of the file to read.
     * @return The file contents, line breaks kept.
     * @throws IOException When the file cannot be read.
     */
    public static String getXml(String fileName) throws IOException {
        // Bytes that are not valid UTF-8 are replaced rather than raising an error.
        return new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8);
    }
    /**
     * Writes text to a file as UTF-8, replacing what was there.
     * @param fileName The path of the file to write.
     * @param text The text to write.
     * @throws IOException When the file cannot be written.
     */
    public static void writeXml(String fileName, String text) throws IOException {
        // With no open options, the file is created, or truncated if it exists.
        Files.write(Paths.get(fileName), text.getBytes(StandardCharsets.UTF_8));
    }
// End of Utility class
}
