/*
 * Holds a listening port and the ZennoRix core. listen() starts a ProxySocketListener on its own
 * thread for that port, and output() forwards text to the core's log; a failure while starting is
 * passed to raiseException.
 */
package zennorix;

public class ProxySocketConnector {
    int port = 0;
    ZennoRix core = null;
    boolean six = false;

    public ProxySocketConnector(ZennoRix parent, int port) {
        this.port = port;
        core = parent;
    }

    public void output(String output) {
        core.logText(output);
    }

    public void listen() {
        ProxySocketListener proxyListener = null;
        Thread listenerThread = null;
        try {
            proxyListener = new ProxySocketListener(this, port);
            listenerThread = new Thread(proxyListener);
            listenerThread.start();
        }
        catch (Exception e) { core.raiseException (e);}
    }
// End of ProxySocketConnector Class
}
