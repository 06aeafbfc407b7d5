/*
 * Checks Mailer.sendMessage against loopback sockets. A single-thread executor runs a minimal SMTP
 * server or a raw listener while the test thread sends, and the test then reads what that server
 * saw through a Future. The plain test passes a closed primary port, so the fallback port must
 * carry the session. The SSL test only checks that the first byte sent belongs to a TLS record,
 * and the last test expects false when no server listens.
 */
package us.quadenia.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Mailer hands the message to the SMTP host and port it is given. */
public class MailerTest {

    @Test
    public void messageIsHandedToTheSMTPServer() throws Exception {
        // Bound to loopback on port 0 so the system picks a free port; the listener exists before
        // the send, so the connection is not refused.
        final ServerSocket smtp = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        ExecutorService ex = Executors.newSingleThreadExecutor();
        try {
            Future<String> received = ex.submit(new Callable<String>() {
                public String call() throws Exception {
                    return serveOneSession(smtp);
                }
            });
            // the first port is closed: the fallback port is used
            ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            int closedPort = closed.getLocalPort();
            closed.close();
            boolean sent = Mailer.sendMessage("127.0.0.1", closedPort, smtp.getLocalPort(),
                                              new String[] {"admin@example.org"}, "server@example.org",
                                              "Status report", "All services are up.", Mailer.NORMAL,
                                              null, null, null, null);
            assertTrue(sent);
            // The 20-second limit keeps a stuck session from hanging the run; the whole
            // transcript, headers and body included, is then searched.
            String session = received.get(20, TimeUnit.SECONDS);
            assertTrue(session, session.contains("MAIL FROM:<server@example.org>"));
            assertTrue(session, session.contains("RCPT TO:<admin@example.org>"));
            assertTrue(session, session.contains("Subject: Status report"));
            assertTrue(session, session.contains("All services are up."));
        } finally {
            ex.shutdownNow();
            smtp.close();
        }
    }

    @Test
    public void sslTransportConnectsWithTLSToTheGivenHostAndPort() throws Exception {
        final ServerSocket smtps = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // Without this timeout, accept would block forever if Mailer never connected.
        smtps.setSoTimeout(10000);
        ExecutorService ex = Executors.newSingleThreadExecutor();
        try {
            Future<Integer> firstByte = ex.submit(new Callable<Integer>() {
                public Integer call() throws Exception {
                    Socket s = smtps.accept();
                    try {
                        return s.getInputStream().read();
                    } finally {
                        s.close();
                    }
                }
            });
            // no certificate is offered, so the handshake and the send fail after the first record
            Mailer.sendMessage("127.0.0.1", smtps.getLocalPort(), 0, new String[] {"admin@example.org"},
                               "server@example.org", "s", "m", Mailer.SSL, null, null, null, null);
            // A TLS record starts with its content type, and 0x16 is the handshake type, so this
            // shows Mailer opened TLS to the given host and port.
            assertEquals("a TLS handshake record", 0x16, firstByte.get(20, TimeUnit.SECONDS).intValue());
        } finally {
            ex.shutdownNow();
            smtps.close();
        }
    }

    @Test
    public void unreachableServerIsReportedAsNotSent() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = closed.getLocalPort();
        closed.close();
        // This overload takes a single port and no fallback; a refused connection must come back
        // as false rather than as an exception.
        assertFalse(Mailer.sendMessage("127.0.0.1", port, new String[] {"a@example.org"}, "b@example.org",
                                       "s", "m", null));
    }

    /** A minimal SMTP server for one session; returns everything the client sent. */
    private static String serveOneSession(ServerSocket smtp) throws Exception {
        // Serves exactly one connection. SMTP has the server speak first, so the 220 greeting goes
        // out before anything is read.
        Socket s = smtp.accept();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
            OutputStream out = s.getOutputStream();
            StringBuilder all = new StringBuilder();
            reply(out, "220 localhost ESMTP test");
            String line;
            boolean data = false;
            // Every line read is appended to the transcript before it is answered. Between DATA
            // and a lone "." the lines are message content and get no reply; after the dot the
            // server answers 250. Other commands, such as MAIL and RCPT, get a plain 250. QUIT
            // ends the loop, as does end of stream.
            while ((line = in.readLine()) != null) {
                all.append(line).append('\n');
                if (data) {
                    if (line.equals(".")) {
                        data = false;
                        reply(out, "250 OK queued");
                    }
                    continue;
                }
                String cmd = line.toUpperCase();
                if (cmd.startsWith("EHLO") || cmd.startsWith("HELO"))
                    reply(out, "250 localhost");
                else if (cmd.startsWith("DATA")) {
                    data = true;
                    reply(out, "354 go ahead");
                } else if (cmd.startsWith("QUIT")) {
                    reply(out, "221 bye");
                    break;
                } else
                    reply(out, "250 OK");
            }
            return all.toString();
        } finally {
            s.close();
        }
    }

    private static void reply(OutputStream out, String line) throws Exception {
        // SMTP replies end in CRLF; flushing lets the client read each reply before it sends its
        // next command.
        out.write((line + "\r\n").getBytes("US-ASCII"));
        out.flush();
    }
}
