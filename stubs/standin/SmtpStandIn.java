/*
 * Stand-in for the mail (SMTP) server that the change check's notices go to. A tiny SMTP server on
 * localhost that accepts every message and stores each as a file message-N.eml in a folder. It
 * serves one client at a time, and stops on close() or by itself when its lifetime is over.
 * Start: java -cp 'target/proposal-tool.jar:target/lib/*' standin.SmtpStandIn FOLDER [PORT (default 2525)] [SECONDS (default 3600)]
 */
package standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SmtpStandIn implements Closeable {

    private final ServerSocket fServer;
    private final File fFolder;
    private final long fDeadline;
    private int fCount;

    /** Starts serving on the port (0: any free one) for the given seconds. */
    public SmtpStandIn(File folder, int port, int seconds) throws IOException {
        fFolder = folder;
        fFolder.mkdirs();
        fDeadline = System.currentTimeMillis() + seconds * 1000L;
        fServer = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        fServer.setSoTimeout(1000);
        Thread thread = new Thread(new Runnable() {
            public void run() {
                serve();
            }
        }, "SMTP stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return fServer.getLocalPort();
    }

    public void close() throws IOException {
        fServer.close();
    }

    private void serve() {
        while (!fServer.isClosed() && System.currentTimeMillis() < fDeadline) {
            try (Socket client = fServer.accept()) {
                client.setSoTimeout(30000);
                converse(new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)),
                        client.getOutputStream());
            } catch (SocketTimeoutException e) {
                // no client yet: look at the lifetime again
            } catch (IOException e) {
                if (!fServer.isClosed()) {
                    System.err.println("SMTP stand-in: " + e.getMessage());
                }
            }
        }
        try {
            close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void converse(BufferedReader in, OutputStream out) throws IOException {
        PrintWriter reply = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8), true);
        reply.print("220 localhost SMTP stand-in\r\n");
        reply.flush();
        StringBuilder envelope = new StringBuilder();
        String line;
        while ((line = in.readLine()) != null) {
            String command = line.toUpperCase();
            if (command.startsWith("QUIT")) {
                reply.print("221 bye\r\n");
                reply.flush();
                return;
            } else if (command.startsWith("MAIL FROM:") || command.startsWith("RCPT TO:")) {
                envelope.append("X-Envelope: ").append(line).append("\r\n");
                reply.print("250 OK\r\n");
            } else if (command.startsWith("DATA")) {
                reply.print("354 end with <CRLF>.<CRLF>\r\n");
                reply.flush();
                store(envelope, in);
                envelope.setLength(0);
                reply.print("250 OK stored\r\n");
            } else if (command.startsWith("RSET")) {
                envelope.setLength(0);
                reply.print("250 OK\r\n");
            } else if (command.startsWith("EHLO") || command.startsWith("HELO") || command.startsWith("NOOP")) {
                reply.print("250 localhost\r\n");
            } else {
                reply.print("502 not implemented\r\n");
            }
            reply.flush();
        }
    }

    /** Reads the message up to the lone "." and writes it, after its envelope lines, to a new file. */
    private void store(StringBuilder envelope, BufferedReader in) throws IOException {
        File file;
        do {
            file = new File(fFolder, "message-" + (++fCount) + ".eml");
        } while (file.exists());
        try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            out.write(envelope.toString());
            String line;
            // A connection that ends before the lone "." still leaves the partial message stored,
            // where an SMTP server must not deliver it.
            while ((line = in.readLine()) != null && !line.equals(".")) {
                out.write((line.startsWith("..") ? line.substring(1) : line) + "\r\n");
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int seconds = args.length > 2 ? Integer.parseInt(args[2]) : 3600;
        SmtpStandIn server = new SmtpStandIn(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 2525, seconds);
        System.out.println("SMTP stand-in on localhost:" + server.getPort() + ", storing in " + args[0]);
        Thread.sleep(seconds * 1000L);
        server.close();
    }
}
