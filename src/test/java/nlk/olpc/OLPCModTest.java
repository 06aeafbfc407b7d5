/*
 * Starts the module's IPC thread, connects to it on loopback port 7000, sends one command and then
 * closes the sending side. The server must then close the connection within five seconds rather
 * than keep waiting.
 */
package nlk.olpc;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.Test;

/**
 * The module's command port on loopback, as a local program uses it.
 */
public class OLPCModTest {

    @Test
    public void aClientThatHangsUpIsHungUpOn() throws Exception {
        OLPCMod.IPCThread ipc = new OLPCMod().new IPCThread();
        ipc.setDaemon(true);
        ipc.start();

        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), 7000)) {
            OutputStream out = s.getOutputStream();
            out.write("show\n".getBytes("US-ASCII"));
            // Half-closing the output is the hang-up. read returns -1 once the server closes its
            // side, and fails with a timeout after 5 seconds otherwise.
            s.shutdownOutput();
            s.setSoTimeout(5000);
            assertEquals(-1, s.getInputStream().read());
        }
    }
}
