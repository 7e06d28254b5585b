package zennorix;

import java.io.File;

/**
 * The ZennoRix accepts socket connections and processes
 * requests by reading and writing files. This is the main class of the
 * ZennoRix.
 *
 */
public class ZennoRix {
    /**
     * Default port, kept when the argument is missing, empty or unparsable.
     */
    int port = 9375;

    public ZennoRix() {}
    /**
     * Use this constructor in order to specify the port number to listen on
     * @param port The port number to listen on
     */
    public ZennoRix(String port) {
        // Null and empty arguments keep the default silently; only a parse failure is logged.
        if (port != null) {
            if (!port.isEmpty()) {
                try {
                    this.port = Integer.parseInt(port);
                }
                catch (Exception e) {
                    this.port = 9375;
                    logText("Invalid port parameter value - defaulting to 9375");
                }
            }
        }
    }
    /**
     * This is the __start here__ method for the ZennoRix.
     * It accepts the port number the program is to listen on as the first command line parameter.
     * Use 9375 if you don't know what this means.
     * @param args An optional command line parameter - it's the port number to listen on.
     */
    public static void main(String[] args) {
        // With no argument the empty string reaches the constructor, which keeps the default port.
        String port = "";
        if (args.length > 0) {
            port = args[0];
        }
        ZennoRix fileProxy = new ZennoRix(port);
        fileProxy.initialize();
    }
    /**
     * Returns the current program version.
     * @return Current program version.
     */
    public String getVersion() {
        return "1.2";
    }
    /**
     * Initializes the ZennoRix and puts it into a listening state.
     */
    public void initialize() {
        ProxySocketConnector proxyConnector = new ProxySocketConnector(this, port);
        proxyConnector.listen();
        // listen() returns once the listener thread starts, so this line can print before the port
        // is bound, or even when binding fails.
        logText("ZennoRix Version "+ this.getVersion() +" Started using " + System.getProperty("user.dir"));
    }
    /**
     * Writes a simple text line to standard output.
     * @param logText The logging text.
     */
    public void logText(String logText) {
        System.out.println(logText);
    }
    /**
     * Displays an exception to standard output
     * @param e The exception that occurred
     */
    public void handleException(Exception e) {
        StackTraceElement[] traces =  e.getStackTrace();
        int len = traces.length;
        String logText = e.getClass().getName()+" "+e.getLocalizedMessage();
        // Each stack frame is followed by a newline; there is no separator between the message and
        // the first frame.
        for (int i = 0;i < len; i++)  logText += traces[i]+"\n";
        logText(logText);
    }
    /**
     * Forwards the handling of an Exception to handleException
     * @param e The exception to handle.
     */
    public void raiseException(Exception e) {
       handleException(e);
    }
    /**
     * Removes a pending ApRequest.xml from the working folder if present; failures are logged.
     */
    public void deleteExistingRequest(Exception e) {
        try {
            String integrationPath = System.getProperty("user.dir");
            File resultFile = new File(integrationPath+"/ApRequest.xml");
            if (resultFile.exists()) resultFile.delete();
        }
        catch (Exception ex) {raiseException(ex);}
    }

    // End of ZennoRix class
}
