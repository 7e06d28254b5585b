/*
 * Starts one ZennoRix server on a free port with a temporary folder as its working folder. It then
 * sends the server XML requests over real sockets and checks both the Status in each reply and the
 * files left in that folder. The server and folder last for the whole class, so tests share files
 * and clear ApRequest.xml themselves where its presence matters. A second temporary folder stands
 * for a place outside the working folder. Several tests build relative paths into it and expect
 * FAILED with nothing written or deleted there.
 */
package zennorix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the server as main does and plays its client over a real socket.
 */
public class ZennoRixTest {
    /**
     * Shared by every test in the class and used as the server's working folder.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    /**
     * Target for paths that climb out of the working folder.
     */
    @ClassRule
    public static TemporaryFolder elsewhere = new TemporaryFolder();
    static int port;
    static File dir;

    @BeforeClass
    public static void startServer() throws Exception {
        dir = folder.getRoot();
        // The file assertions expect the server's files inside the temporary folder, so user.dir
        // has to point there before main runs.
        System.setProperty("user.dir", dir.getPath());
        // Binding port 0 lets the system choose a free port; the socket closes again so the server
        // can take that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The tests run after this call, so main returns while the server keeps listening; send
        // retries because the listener may not be up yet.
        ZennoRix.main(new String[] {String.valueOf(port)});
    }

    static String send(int toPort, String body) throws Exception {
        Socket socket = null;
        // Makes up to 52 connection attempts with 100 ms pauses between them, about five seconds
        // in all, before rethrowing the last error.
        for (int tries = 0; socket == null; tries++) {
            try {
                socket = new Socket("127.0.0.1", toPort);
            } catch (Exception e) {
                if (tries > 50) throw e;
                Thread.sleep(100);
            }
        }
        try (Socket client = socket) {
            // Wraps the body in the ZennoRixRequest root and ends the request with a newline.
            String request = "<ZennoRixRequest>" + body + "</ZennoRixRequest>\n";
            client.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            // Reads until the server closes the connection, so an empty result means it closed
            // without writing a reply.
            return new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String send(String body) throws Exception {
        return send(port, body);
    }

    static String status(String reply) {
        return Utility.getElement("Status", reply);
    }

    static File file(String name) {
        return new File(dir, name);
    }

    static String read(String name) throws Exception {
        return Utility.getXml(file(name).getPath());
    }

    static void write(String name, String text) throws Exception {
        Utility.writeXml(file(name).getPath(), text);
    }

    @Test
    public void badPortFallsBackToDefault() throws Exception {
        // Removes any request left by another test, so CHECK_REQUEST can answer OK.
        file("ApRequest.xml").delete();
        // A port argument that is not a number is expected to start a second server on 9375.
        ZennoRix.main(new String[] {"bad"});
        assertEquals("OK", status(send(9375, "<action>CHECK_REQUEST</action>")));
    }

    @Test
    public void checkRequestReportsPendingAndDeletesStaleRequest() throws Exception {
        file("ApRequest.xml").delete();
        assertEquals("OK", status(send("<action>CHECK_REQUEST</action>")));
        write("ApRequest.xml", "pending");
        assertEquals("EXISTS", status(send("<action>CHECK_REQUEST</action>")));
        assertTrue(file("ApRequest.xml").exists());
        // Backdates the file by 5*60*60*1000 = 18,000,000 ms, five hours, which the server is
        // expected to treat as stale and delete.
        file("ApRequest.xml").setLastModified(System.currentTimeMillis() - 5 * 60 * 60 * 1000L);
        assertEquals("OK", status(send("<action>CHECK_REQUEST</action>")));
        assertFalse(file("ApRequest.xml").exists());
    }

    @Test
    public void importResetDeletesPendingRequest() throws Exception {
        write("ApRequest.xml", "pending");
        assertEquals("OK", status(send("<action>IMPORT_RESET</action>")));
        assertFalse(file("ApRequest.xml").exists());
        // Action names match case-sensitively, so the lower-case form gets FAILED.
        assertEquals("FAILED", status(send("<action>import_reset</action>")));
    }

    @Test
    public void getResultReturnsAndDeletesResultFile() throws Exception {
        write("Result.xml", "<Done>é</Done>\n");
        String reply = send("<action>GET_RESULT</action><ResultFileName>Result.xml</ResultFileName>");
        assertEquals("OK", status(reply));
        assertEquals("<Done>é</Done>\n", Utility.getElement("Data", reply));
        assertFalse(file("Result.xml").exists());
        assertEquals("FAILED", status(send("<action>GET_RESULT</action><ResultFileName>Result.xml</ResultFileName>")));
        File outside = elsewhere.newFile("Result.xml");
        // Relativizing from the working folder gives a path that climbs out of it; the request
        // must be refused and the outside file left in place.
        reply = send("<action>GET_RESULT</action><ResultFileName>" + dir.toPath().relativize(outside.toPath()) + "</ResultFileName>");
        assertEquals("FAILED", status(reply));
        assertTrue(outside.exists());
    }

    static void assertImport(String action, String dataElement, String dataFile, String extra) throws Exception {
        String reply = send("<action>" + action + "</action><ApRequest><Req>" + action + "</Req></ApRequest><"
                + dataElement + "><Row>é</Row></" + dataElement + ">" + extra);
        assertEquals("OK", status(reply));
        // The file holds only the inner content of ApRequest, without its tags.
        assertEquals("<Req>" + action + "</Req>", read("ApRequest.xml"));
        assertEquals("<Row>é</Row>", read(dataFile));
    }

    @Test
    public void importActionsWriteRequestAndData() throws Exception {
        assertImport("IMPORT_ITEMS", "ItemsData", "ApItemsExport.xml", "");
        // A leading slash in dataFilePath still resolves inside the working folder.
        assertImport("IMPORT_SALES", "SalesData", "Sales.xml", "<dataFilePath>/Sales.xml</dataFilePath>");
        assertImport("IMPORT_EMPLOYEE_TIMES", "TimesData", "TcTimes.xml", "");
        assertImport("IMPORT_INVENTORY_ADJUSTMENTS", "AdjustmentsData", "AcAdjustments.xml", "");
        // Receipts reuse the AdjustmentsData element but go to their own file.
        assertImport("IMPORT_INVENTORY_RECEIPTS", "AdjustmentsData", "AcItemReceipts.xml", "");
        File outside = new File(elsewhere.getRoot(), "Sales.xml");
        // The same climb-out check, this time through dataFilePath, must write nothing outside.
        assertEquals("FAILED", status(send("<action>IMPORT_SALES</action><SalesData>s</SalesData><dataFilePath>/"
                + dir.toPath().relativize(outside.toPath()) + "</dataFilePath>")));
        assertFalse(outside.exists());
    }

    static void assertExport(String action, String resultFile) throws Exception {
        write(resultFile, "old");
        // Each export must delete the old result file and write its ApRequest content as the new
        // request.
        assertEquals("OK", status(send("<action>" + action + "</action><ApRequest>" + action + "</ApRequest>")));
        assertFalse(file(resultFile).exists());
        assertEquals(action, read("ApRequest.xml"));
    }

    @Test
    public void exportActionsDeleteOldResultAndWriteRequest() throws Exception {
        assertExport("EXPORT_CUSTOMERS", "ApCustomers.xml");
        assertExport("EXPORT_EMPLOYEES", "TcEmployees.xml");
        assertExport("EXPORT_ITEMS", "ApItems.xml");
    }

    @Test
    public void pluExportWritesHebrewCodePage() throws Exception {
        File pluDir = folder.newFolder("plu");
        // The two Hebrew letters are each expected as a single byte, while the space, digits and
        // \r\n pass through unchanged.
        String reply = send("<action>PLU_EXPORT</action><PLU_PATH>" + pluDir + "</PLU_PATH><PLU_DATA>אב 1\r\n2</PLU_DATA>");
        assertEquals("OK", status(reply));
        assertArrayEquals(new byte[] {(byte) 0x80, (byte) 0x81, ' ', '1', '\r', '\n', '2'},
                Files.readAllBytes(new File(pluDir, "plu.txt").toPath()));
        // A PLU_PATH outside the working folder is refused and no plu.txt appears there.
        reply = send("<action>PLU_EXPORT</action><PLU_PATH>" + elsewhere.getRoot() + "</PLU_PATH><PLU_DATA>1</PLU_DATA>");
        assertEquals("FAILED", status(reply));
        assertFalse(new File(elsewhere.getRoot(), "plu.txt").exists());
    }

    @Test
    public void unknownActionGetsNoReply() throws Exception {
        // An unknown action gets no reply at all rather than a FAILED status.
        assertEquals("", send("<action>NO_SUCH_ACTION</action>"));
    }

    @Test
    public void deleteExistingRequestRemovesPendingRequest() throws Exception {
        write("ApRequest.xml", "pending");
        // Called directly with a null argument, outside any socket request.
        new ZennoRix().deleteExistingRequest(null);
        assertFalse(file("ApRequest.xml").exists());
    }
// End of ZennoRixTest class
}
