/*
 * Stand-in for the ProPer service that receives proposals after a change check. A small HTTP
 * server on localhost that answers every POST with 200 and stores its body as proposal-N.xml in a
 * folder. It stops on close() or by itself when its lifetime is over.
 * Start: java -cp 'target/proposal-tool.jar:target/lib/*' standin.ProPerStandIn FOLDER [PORT (default 8089)] [SECONDS (default 3600)]
 * and run the program with -P apt.proper.url=http://localhost:PORT/
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Timer;
import java.util.TimerTask;

public class ProPerStandIn implements Closeable {

    private final HttpServer fServer;
    private final Timer fTimer = new Timer("ProPer stand-in", true);
    private int fCount;

    /** Starts serving on the port (0: any free one) for the given seconds. */
    public ProPerStandIn(final File folder, int port, int seconds) throws IOException {
        folder.mkdirs();
        fServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        fServer.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                int status = 405;
                if ("POST".equals(exchange.getRequestMethod())) {
                    File file;
                    do {
                        file = new File(folder, "proposal-" + (++fCount) + ".xml");
                    } while (file.exists());
                    try (InputStream in = exchange.getRequestBody()) {
                        Files.copy(in, file.toPath());
                    }
                    status = 200;
                }
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            }
        });
        fServer.start();
        fTimer.schedule(new TimerTask() {
            public void run() {
                close();
            }
        }, seconds * 1000L);
    }

    public int getPort() {
        return fServer.getAddress().getPort();
    }

    public void close() {
        fTimer.cancel();
        fServer.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int seconds = args.length > 2 ? Integer.parseInt(args[2]) : 3600;
        ProPerStandIn server = new ProPerStandIn(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8089, seconds);
        System.out.println("ProPer stand-in on localhost:" + server.getPort() + ", storing in " + args[0]);
        Thread.sleep(seconds * 1000L);
        server.close();
    }
}
