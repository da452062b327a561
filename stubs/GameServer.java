// Stand-in for the game's server, not the game's code: an HTTP server on a loopback port, JDK only.
// It answers each POST with the body it received and each GET with the bytes of the file at that path
// under a folder it is given, 404 when there is none. RemoteLoader reaches it through the
// remoteloader.server setting. Start it with: java stubs/GameServer.java [port] [folder]
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpServer;

public class GameServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "src/main/resources");
        System.out.println("GameServer at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts the server on the loopback port (0 takes a free one), serving the files under folder. */
    public static HttpServer start(int port, String folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = new byte[0];
            int code = 200;
            if ("POST".equals(exchange.getRequestMethod())) {
                body = exchange.getRequestBody().readAllBytes();
            } else {
                Path file = Paths.get(folder, exchange.getRequestURI().getPath());
                if (Files.isRegularFile(file)) {
                    body = Files.readAllBytes(file);
                } else {
                    code = 404;
                }
            }
            exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
