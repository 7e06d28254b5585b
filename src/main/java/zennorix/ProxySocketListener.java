package zennorix;

import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts connections on one port and gives each its own handler thread, so a slow client does not
 * hold up accept.
 */
public class ProxySocketListener implements Runnable {
    ProxySocketConnector parentModule;
    int port;

    /**
     * This is the constructor for the ProxySocketListener class.
     * @param parent The module that is instantiating this class.
     * @param port The port this run() method will listen on.
     */
    public ProxySocketListener(ProxySocketConnector parent, int port) {
        parentModule = parent;
        this.port = port;
    }

    /**
     * This method will accept connections and send these to a ProxySocketConnectorRequestHandler
     * for further processing.
     */
    public void listen() {
        boolean quit = false;
        ServerSocket socket = null;
        ProxySocketConnectorRequestHandler requestHandler = null;
        try {
            // If the port cannot be bound, the outer catch logs it and this thread ends.
            socket = new ServerSocket(port);
            while (quit == false) {
                Socket client = null;
                try {
                    client = socket.accept();
                    requestHandler = new ProxySocketConnectorRequestHandler(parentModule, client);
                    requestHandler.start();
                }
                catch (Exception e) {
                    parentModule.core.raiseException(e);
                    if (client != null) client.close();
                }
            }
            System.exit(0);
        }
        catch (Exception e) {parentModule.core.raiseException(e); }
    }
    /**
     * This is a passthrough method for the run (Implements Runnable)
     * interface method. It calls and returns the listen method.
     * @see listen
     */
    public void run() {
        listen();
    }
//end of ProxySocketListener class
}
