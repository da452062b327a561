/*
 * Drives the RemoteLoader owned by a started MainMIDlet's table against a local HTTP server on a
 * free port, whose address goes in through the remoteloader.server property. Each test sets
 * endpoint and request, writes a start state, and polls until the loader leaves it. State 1 posts
 * and ends at 2 with the body in result. State 4 downloads an image and ends at 5. Either ends at
 * 3 when the file or the server is missing.
 */
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** RemoteLoader's thread, as GameTable starts it, against the stand-in game server in stubs/. */
public class RemoteLoaderTest {
    private HttpServer server;
    private RemoteLoader loader;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick any free port.
        server = GameServer.start(0, "src/main/resources");
        // Set before Phone.start, so the loader sees this server.
        System.setProperty("remoteloader.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        loader = Phone.start().table.remoteLoader;
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("remoteloader.server");
    }

    /** Hands the loader its work by setting state, and waits for the state it ends at. */
    private int run(int state) throws InterruptedException {
        loader.state = (byte) state;
        // Polls up to 100 times at 50 ms, about five seconds, then returns whatever state the
        // loader is in.
        for (int k = 0; k < 100 && loader.state == state; k++) {
            Thread.sleep(50);
        }
        return loader.state;
    }

    @Test
    public void aPostComesBackAsItsResult() throws InterruptedException {
        loader.endpoint = "score";
        loader.request = "name=%E5%9B%BD%E8%89%B2&score=88";
        assertEquals(2, run(1));
        assertEquals("name=%E5%9B%BD%E8%89%B2&score=88", loader.result);
    }

    @Test
    public void aResponseOfKnownLengthThatArrivesInPartsIsReadWhole() throws InterruptedException {
        // Announces 6 bytes, two three-byte UTF-8 characters, and sends them 300 ms apart, so the
        // loader must keep reading until the full length arrives.
        server.createContext("/parts", exchange -> {
            exchange.sendResponseHeaders(200, 6);
            OutputStream out = exchange.getResponseBody();
            out.write("国".getBytes(StandardCharsets.UTF_8));
            out.flush();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            out.write("色".getBytes(StandardCharsets.UTF_8));
            out.close();
        });
        loader.endpoint = "parts";
        loader.request = "score=88";
        assertEquals(2, run(1));
        assertEquals("国色", loader.result);
    }

    @Test
    public void anImageDownloadEndsWithTheImage() throws InterruptedException {
        loader.request = "http://java.games.example/res/logo.png";
        assertEquals(5, run(4));
        assertEquals(120, loader.loadedImage.getWidth());
        assertEquals(60, loader.loadedImage.getHeight());
    }

    @Test
    public void aMissingFileOrNoServerEndsAtState3() throws InterruptedException {
        loader.request = "http://java.games.example/res/none.png";
        assertEquals(3, run(4));
        // With the server stopped, the post that follows cannot connect.
        server.stop(0);
        loader.endpoint = "score";
        loader.request = "score=88";
        assertEquals(3, run(1));
    }
}
