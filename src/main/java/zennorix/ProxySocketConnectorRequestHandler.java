/*
 * Serves one accepted client connection per thread. run() reads UTF-8 text from the socket until
 * the closing ZennoRixRequest tag arrives, hands it to processRequest, and then closes the socket.
 * processRequest picks a branch by the action element, compared without regard to case. Each
 * branch reads, writes or deletes XML files in the process working folder (the user.dir property),
 * or files the request names once keepInFolder has checked them. Each matched branch answers with
 * one sendReply call whose status word is OK, FAILED or EXISTS. Errors are reported through the
 * parent's core instead of being rethrown, so the thread ends quietly.
 */
package zennorix;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.file.Paths;
import java.util.Date;

public class ProxySocketConnectorRequestHandler extends Thread {
    /**
     * Used only to reach core, for logging and exception reporting.
     */
    ProxySocketConnector parentModule;
    /**
     * The accepted client connection, which this handler closes when run() finishes.
     */
    Socket socket = null;
    /**
     * Set after each reply to the length of the message body that was sent; it stays 0 for every
     * action except GET_RESULT, because the other branches send an empty body.
     */
    int replyCount = 0;

    /**
     * This is a constructor for the ProxySocketConnectorRequestHandler class.
     * @param module A reference to the parent class is given here.
     * @param client The socket to connect to.
     */
    public ProxySocketConnectorRequestHandler(ProxySocketConnector module, Socket client) {
        parentModule = module;
        socket = client;
    }
    /**
     * This method will read the socket which represents the incoming request.
     * Follow on from this will be processing of the request.
     */
    public void run() {
        try {
            // The tag name sets the end marker for the read loop and is also the outer element
            // that processRequest later unwraps.
            String data = readSocketBytes(socket, "ZennoRixRequest");
            // Null means nothing arrived or a read error was already handled, and readSocketBytes
            // may already have closed the socket in that case, so it is closed here only if still
            // open.
            if (data == null) {
                if (socket.isClosed() == false) socket.close();
                return;
            }
            processRequest(data);
        }
        catch (Exception e) { parentModule.core.raiseException(e); }
        // Reached after processing or after a logged exception; if sendReply has already closed
        // its writer the socket is closed too, and closing it again has no effect.
        try {
            socket.close();
        } catch (Exception e) {parentModule.core.raiseException(e); }
    }
    /**
    * This will read bytes from a socket
    * @param socket The reference to the socket that we will read bytes from
    * @param tag The name of the request element
    * @return Return the data read from the socket
    */
    public String readSocketBytes(Socket socket, String tag) throws Exception {
        String endTag = "</"+tag+">";
        // Bytes are decoded as UTF-8, so the end-tag search and the size of each read are counted
        // in chars, not bytes.
        BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        StringBuilder inputText = new StringBuilder();
        String input = null;
        boolean goodRead = false;
        try {
            InetAddress from = socket.getInetAddress();
            System.out.println("reading input from " + from.getHostAddress() +" ...");
            char[] buffer = new char[8192];
            int trys;
            // Each pass makes one blocking read of up to 8192 chars, then polls ready() up to 10
            // times, 100 ms apart (about one second), for more data. The loop repeats while more
            // input is ready or the end tag has not yet been seen, so a request that arrives in
            // several pieces is gathered whole. End of stream (count -1) stops it early and keeps
            // whatever arrived.
            do {
                int count = br.read(buffer);
                if (count < 0) break;
                inputText.append(buffer, 0, count);
                trys = 10;
                while ((trys > 0) && (br.ready() == false)) {
                    trys--;
                    Thread.sleep(100);
                }
            } while ((br.ready() == true) || (inputText.indexOf(endTag) < 0));

            input = inputText.toString();
            // An empty stream leaves goodRead false, and the method then returns null instead of
            // an empty string.
            goodRead = input.length() > 0;

        }
            catch (Exception e) {
                // String.valueOf turns a null message into the text null, so the contains checks
                // below never meet a null.
                String message = String.valueOf(e.getLocalizedMessage());
                // Three known connection failures are matched by message text: the SSL plaintext
                // message, a reset, and a handshake dropped by the peer. For each, the socket is
                // closed and one line is logged. Any other failure gets a full stack trace through
                // raiseException and leaves the socket for run() to close.
                if (message.contains("Unrecognized SSL message, plaintext connection?")) {
                    SocketAddress thisAddress = socket.getRemoteSocketAddress();
                    socket.close();
                    parentModule.core.logText("Unrecognized SSL message from address " +thisAddress.toString() );
                    return null;
                }
                else {
                    // The message is upper-cased so that a reset is matched whatever the
                    // capitalisation of its text.
                    if (message.toUpperCase().contains("CONNECTION RESET")) {
                        SocketAddress thisAddress = socket.getRemoteSocketAddress();
                        socket.close();
                        parentModule.core.logText("Connection reset from address " +thisAddress.toString() );
                        return null;                    
                    }
                    else if (message.contains("Remote host closed connection during handshake")) {
                        SocketAddress thisAddress = socket.getRemoteSocketAddress();
                        socket.close();
                        parentModule.core.logText("A connection was attempted from address " +thisAddress.toString() + " but was disconnected by the remote computer before it could be established. Exception Text: " + e.toString() );
                        return null;
                    }
                    else {
                        parentModule.core.raiseException(e);
                        return null;
                    }
                }
            }
        // Null is returned for an empty read, as in the error paths, so run() has only one case to
        // test.
        return goodRead ? input : null;
    }

    /**
     * Wraps reply and status in a ZennoRixReply document with Status and Message elements,
     * inserting both values exactly as given.
     */
    public void sendReply(String reply, String status) throws IOException {
        OutputStream bout = null;
        OutputStreamWriter out = null;
        try {
            StringBuffer replyXML = new StringBuffer();
            replyXML.append("<ZennoRixReply>\n");
            replyXML.append("  <Status>"+status+"</Status>\n");
            replyXML.append("  <Message>"+reply+"</Message>\n");
            replyXML.append("</ZennoRixReply>\n");
            // Closing the writer closes the socket's output stream and with it the socket, so one
            // connection can carry only one reply.
            bout = new BufferedOutputStream(socket.getOutputStream());
            out = new OutputStreamWriter(bout,"UTF8");
            out.write(replyXML.toString());
            out.flush();
            out.close();
        }
        catch (Exception e) {parentModule.core.raiseException(e); }
        catch (Throwable t) {
            // An OutOfMemoryError, spotted by its name in toString, leads to a second reply with
            // an empty message and the status OutOfMemoryError. Any other Error is rethrown
            // wrapped in a RuntimeException.
            if (t.toString().contains("OutOfMemoryError") == false) {
                throw new RuntimeException(t);
            }
            else  sendReply("", "OutOfMemoryError");
        }
    }

    /**
     * Same framing as the String overload, but the body comes as a StringBuffer, which is how
     * every processRequest branch calls it. A space is written before the closing Message tag, so
     * an empty body gives <Message> </Message>.
     */
    public void sendReply(StringBuffer reply, String status) throws IOException {
        OutputStream bout = null;
        OutputStreamWriter out = null;
        try {
            StringBuffer replyXML = new StringBuffer();
            replyXML.append("<ZennoRixReply>\n");
            replyXML.append("  <Status>"+status+"</Status>\n");
            replyXML.append("  <Message>");
            replyXML.append(reply.toString());
            replyXML.append(" </Message>\n");
            replyXML.append("</ZennoRixReply>\n");
            bout = new BufferedOutputStream(socket.getOutputStream());
            out = new OutputStreamWriter(bout,"UTF8");
            out.write(replyXML.toString());
            out.flush();
            out.close();
        }
        catch (Exception e) {parentModule.core.raiseException(e); }
        catch (Throwable t) {
            if (t.toString().contains("OutOfMemoryError") == false) {
                throw new RuntimeException(t);
            }
            else  sendReply("", "OutOfMemoryError");
        }
    }

    public void processRequest(String requestXml) {
        File resultFile = null;
        InetAddress address = socket.getInetAddress();
        System.out.println("from address: " + address +" processRequest:\n"+ requestXml);
        // The action is looked up inside the ZennoRixRequest element, while the branches below
        // read their other fields from the whole request text.
        String proxyRequest = Utility.getElement("ZennoRixRequest", requestXml );
        String proxyAction = Utility.getElement("action", proxyRequest);
        System.out.println("from address: " + address +" serverAction: " + proxyAction  );
        // A zero result from compareToIgnoreCase means a match in any case, so check_request also
        // selects this branch. An action that matches no branch sends no reply, and run() then
        // simply closes the socket.
        if (proxyAction.compareToIgnoreCase("CHECK_REQUEST") == 0) {
            StringBuffer xml = new StringBuffer();
            String integrationPath = System.getProperty("user.dir");
            String status = "OK";
            try {
                resultFile = new File(integrationPath+"/ApRequest.xml");
                // The status is OK when no ApRequest.xml is pending and EXISTS when one is; a
                // pending file is cleared, and OK restored, only once it is old enough.
                if (resultFile.exists()) {
                    status = "EXISTS";
                    Date modifiedDate = new Date (resultFile.lastModified());
                    Date now = new Date();
                    long diff = now.getTime() - modifiedDate.getTime();
                    // diff is in milliseconds, and dividing by 3,600,000 truncates it to whole
                    // hours. So 3 h 59 min gives 3 and the file is kept, while 4 h 0 min gives 4
                    // and the file is deleted.
                    if (diff/(1000*60*60) > 3) {
                        String message = "ApRequest file older than 4 hours deleted";
                        parentModule.core.logText(message);
                        // OK is set only if the delete succeeds; otherwise the reply still says
                        // EXISTS.
                        if (resultFile.delete()) status = "OK";
                    }
                }
            }
            catch (Exception ex) {parentModule.core.raiseException(ex);}
            try {
                sendReply(xml, status);
                replyCount = xml.length();
            }
            catch (IOException ex) {parentModule.core.raiseException(ex);}
        }
        else if (proxyAction.compareToIgnoreCase("IMPORT_RESET") == 0) {
            StringBuffer xml = new StringBuffer();
            String integrationPath = System.getProperty("user.dir");
            // FAILED here means there was no ApRequest.xml to clear. OK is set before the delete,
            // and whether the delete succeeds does not change it.
            String status = "FAILED";
            try {
                resultFile = new File(integrationPath+"/ApRequest.xml");
                if (resultFile.exists()) {
                    status = "OK";
                    resultFile.delete();
                }
            }
            catch (Exception ex) {parentModule.core.raiseException(ex);}
            try {
                sendReply(xml, status);
                replyCount = xml.length();
            }
            catch (IOException ex) {parentModule.core.raiseException(ex);}
        }
        else if (proxyAction.compareToIgnoreCase("GET_RESULT") == 0) {
            StringBuffer xml = new StringBuffer();
            // The result file name is looked up in the full request text, not only inside the
            // ZennoRixRequest element.
            String resultFileName = Utility.getElement("ResultFileName", requestXml );
            String integrationPath = System.getProperty("user.dir");
            String status = "FAILED";
            try {
                // keepInFolder throws an IOException for a name that resolves outside the working
                // folder, such as ../x. The catch below logs it, and the reply goes out as FAILED
                // with an empty body.
                resultFile = new File(keepInFolder(integrationPath+"/"+resultFileName));
                if (resultFile.exists()) {
                    xml.append("<Data>");
                    // The contents are wrapped in a Data element, and the file is deleted once
                    // read, so each result is handed out once.
                    String fileContents = Utility.getXml(integrationPath+"/"+resultFileName);
                    xml.append(fileContents);
                    xml.append("</Data>");
                    status = "OK";
                    resultFile.delete();
                }
            }
            catch (Exception ex) {parentModule.core.raiseException(ex);}
            try {
                sendReply(xml, status);
                replyCount = xml.length();
            }
            catch (IOException ex) {parentModule.core.raiseException(ex);}
        }
        else if (proxyAction.compareToIgnoreCase("IMPORT_ITEMS") == 0) {
            StringBuffer xml = new StringBuffer();
            String requestText = Utility.getElement("ApRequest", requestXml );
            String itemsData = Utility.getElement("ItemsData", requestXml );
            String integrationPath = System.getProperty("user.dir");
            String status = "OK";
            try {
                // ApRequest.xml is written before the items file; if either write throws, the
                // status becomes FAILED, and a file already written stays in place.
                Utility.writeXml(integrationPath+"/ApRequest.xml", requestText);
                Utility.writeXml(integrationPath+"/ApItemsExport.xml", itemsData);
            }
            catch (IOException ex) {status = "FAILED"; parentModule.core.raiseException(ex);}
            try {
                sendReply(xml, status);
                replyCount = xml.length();
          }
           catch (IOException ex) {parentModule.core.raiseException(ex);}
        }
        else if (proxyAction.compareToIgnoreCase("IMPORT_SALES") == 0) {
            StringBuffer xml = new StringBuffer();
            String requestText = Utility.getElement("ApRequest", requestXml );
            String salesData = Utility.getElement("SalesData", requestXml );
            // dataFilePath is appended straight to the working folder path with no separator
            // added, so the request must supply its own leading slash. For example, /sales.xml
            // gives <user.dir>/sales.xml, and keepInFolder then rejects any path that leaves the
            // folder.
            String dataFileName = Utility.getElement("dataFilePath", requestXml );
            String integrationPath = System.getProperty("user.dir");
            String status = "OK";
            try {
                Utility.writeXml(integrationPath+"/ApRequest.xml", requestText);
                Utility.writeXml(keepInFolder(integrationPath+dataFileName), salesData);
            }
            catch (IOException ex) {status = "FAILED"; parentModule.core.raiseException(ex);}
            try {
                sendReply(xml, status);
                replyCount = xml.length();
            }
            catch (IOException ex) {parentModule.core.raiseException(ex);}
        }
        else if (proxyAction.compareToIgnoreCase("IMPORT_EMPLOYEE_TIMES") == 0) {
            StringBuffer xml = new StringBuffer();
            String requestText = Utility.getElement("ApRequest", requestXml );
            String timesData = Utility.getElement("TimesData", requestXml );
            String integrationPath = System.getProperty("user.dir");
            String status = "OK";
            try {
                Utility.writeXml(integrationPath+"/ApRequest.xml", requestText);
                // Times data goes to TcTimes.xml beside the request file, following the same write
                // order and status rule as IMPORT_ITEMS.
                Utility.writeXml(integrationPath+"/TcTimes.xml", timesData);
            }
            catch (IOException ex) {status = "FAILED"; parentModule.core.raiseException(ex);}
            try {
                sendReply(xml, status);
                replyCount = xml.length();
            }
            catch (IOException ex) {parentModule.core.raiseException(ex);}
        }
        else if (proxyAction.compareToIgnoreCase("IMPORT_INVENTORY_ADJUSTMENTS") == 0) {
            StringBuffer xml = new StringBuffer();
            String requestText = Utility.getElement("ApRequest", requestXml );
            String adjustmentsData = Utility.getElement("AdjustmentsData", requestXml );
            String integrationPath = System.getProperty("user.dir");
            String status = "OK";
            try {
                Utility.writeXml(integrationPath+"/ApRequest.xml", requestText);
                // Adjustments data goes to AcAdjustments.xml beside the request file.
                Utility.writeXml(integrationPath+"/AcAdjustments.xml", adjustmentsData);
            }
            catch (IOException ex) {status = "FAILED"; parentModule.core.raiseException(ex);}
            try {
                sendReply(xml, status);
                replyCount = xml.length();
            }
            catch (IOException ex) {parentModule.core.raiseException(ex);}
        }
        else if (proxyAction.compareToIgnoreCase("IMPORT_INVENTORY_RECEIPTS") == 0) {
            StringBuffer xml = new StringBuffer();
            String requestText = Utility.getElement("ApRequest", requestXml );
            // Receipts are read from the AdjustmentsData element, as adjustments are, and this
            // branch differs only in its target file, AcItemReceipts.xml.
            String adjustmentsData = Utility.getElement("AdjustmentsData", requestXml );
            String integrationPath = System.getProperty("user.dir");
            String status = "OK";
            try {
                Utility.writeXml(integrationPath+"/ApRequest.xml", requestText);
                Utility.writeXml(integrationPath+"/AcItemReceipts.xml", adjustmentsData);
            }
            catch (IOException ex) {status = "FAILED"; parentModule.core.raiseException(ex);}
            try {
                sendReply(xml, status);
                replyCount = xml.length();
            }
            catch (IOException ex) {parentModule.core.raiseException(ex);}
        }
        else if (proxyAction.compareToIgnoreCase("EXPORT_CUSTOMERS") == 0) {
            StringBuffer xml = new StringBuffer();
            String requestText = Utility.getElement("ApRequest", requestXml );
            String integrationPath = System.getProperty("user.dir");
            String status = "OK";
            try {
                // Any earlier ApCustomers.xml is removed before the new request is written. A
                // failed delete is logged but does not change the status, which reflects only the
                // request write.
                resultFile = new File(integrationPath+"/ApCustomers.xml");
                if (resultFile.exists()) resultFile.delete();
            }
            catch (Exception ex) {parentModule.core.raiseException(ex);}
            try {
                Utility.writeXml(integrationPath+"/ApRequest.xml", requestText);
            }
            catch (IOException ex) {status = "FAILED"; parentModule.core.raiseException(ex);}
            try {
                sendReply(xml, status);
                replyCount = xml.length();
            }
            catch (IOException ex) {parentModule.core.raiseException(ex);}
        }
        else if (proxyAction.compareToIgnoreCase("EXPORT_EMPLOYEES") == 0) {
            StringBuffer xml = new StringBuffer();
            String requestText = Utility.getElement("ApRequest", requestXml );
            String integrationPath = System.getProperty("user.dir");
            String status = "OK";
            try {
                // Same pattern as EXPORT_CUSTOMERS, clearing TcEmployees.xml before the request is
                // written.
                resultFile = new File(integrationPath+"/TcEmployees.xml");
                if (resultFile.exists()) resultFile.delete();
            }
            catch (Exception ex) {parentModule.core.raiseException(ex);}
            try {
                Utility.writeXml(integrationPath+"/ApRequest.xml", requestText);
            }
            catch (IOException ex) {status = "FAILED"; parentModule.core.raiseException(ex);}
            try {
                sendReply(xml, status);
                replyCount = xml.length();
            }
            catch (IOException ex) {parentModule.core.raiseException(ex);}
        }
        else if (proxyAction.compareToIgnoreCase("EXPORT_ITEMS") == 0) {
            StringBuffer xml = new StringBuffer();
            String requestText = Utility.getElement("ApRequest", requestXml );
            String integrationPath = System.getProperty("user.dir");
            String status = "OK";
            try {
                // Same pattern again, clearing ApItems.xml before the request is written.
                resultFile = new File(integrationPath+"/ApItems.xml");
                if (resultFile.exists()) resultFile.delete();
            }
            catch (Exception ex) {parentModule.core.raiseException(ex);}
            try {
                Utility.writeXml(integrationPath+"/ApRequest.xml", requestText);
            }
            catch (IOException ex) {status = "FAILED"; parentModule.core.raiseException(ex);}
            try {
                sendReply(xml, status);
                replyCount = xml.length();
            }
            catch (IOException ex) {parentModule.core.raiseException(ex);}
        }
        else if (proxyAction.compareToIgnoreCase("PLU_EXPORT") == 0) {
            StringBuffer xml = new StringBuffer();
            String pluData = Utility.getElement("PLU_DATA", requestXml );
            // Unlike the other branches, the folder comes from the request's PLU_PATH element and
            // is not joined to the working folder; keepInFolder still requires the resolved
            // plu.txt path to lie inside it.
            String pluPath = Utility.getElement("PLU_PATH", requestXml );
            String fileName = pluPath + "/plu.txt";
            String status = "OK";
            try {
                resultFile = new File(keepInFolder(fileName));
                if (resultFile.exists()) resultFile.delete();
            }
            catch (Exception ex) {parentModule.core.raiseException(ex);}
            // The file is written in the Cp862 character set. keepInFolder runs again inside the
            // resource clause, so a rejected path throws an IOException there and the status
            // becomes FAILED.
            try (Writer fw = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(keepInFolder(fileName)), "Cp862"))) {
            fw.write(pluData);
            }
            catch (IOException ioe)
            {
                status = "FAILED";
                // This branch prints its stack trace directly instead of passing the exception to
                // raiseException.
                ioe.printStackTrace();
            }

            try {
                sendReply(xml, status);
                replyCount = xml.length();
            }
            catch (IOException ex) {parentModule.core.raiseException(ex);}
        }
    }
    /**
     * Keeps a file that a request names inside the working folder.
     * @param path The path of the file.
     * @return The path, when it lies inside the working folder.
     * @throws IOException When the path leads out of the working folder.
     */
    String keepInFolder(String path) throws IOException {
        // toAbsolutePath resolves a relative path against user.dir, and normalize removes . and ..
        // segments before the check. With user.dir /srv/app, /srv/app/out/../r.xml passes, but
        // /srv/app/../etc/r.xml becomes /srv/etc/r.xml and is rejected.
        String integrationPath = System.getProperty("user.dir");
        // Path.startsWith compares whole name elements, so /srv/app2/x does not count as inside
        // /srv/app. The path is returned exactly as given, not in its normalised form.
        if (Paths.get(path).toAbsolutePath().normalize().startsWith(integrationPath)) return path;
        throw new IOException(path + " is outside " + integrationPath);
    }
// End of ProxySocketConnectorRequestHandler class
}
