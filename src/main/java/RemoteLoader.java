/*
 * Background worker thread that runs one HTTP request at a time for the game, driven by a state
 * code the caller sets. Every 100 ms the loop checks state. State 1 posts request to endpoint and
 * ends in 2 with result, or in 3 on failure. State 4 downloads the image whose URL is in request
 * and ends in 5 with loadedImage, or in 3. Callers fill in the inputs, then set state and poll it
 * for the outcome; the static busy flag is true while a request runs. Both requests use the shared
 * connection field, which is closed and cleared after each.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public class RemoteLoader extends Thread {

    private HttpConnection connection;
    private String ONLINE_SERVER = "http://java.games.example/";
    /**
     * When the remoteloader.server system property is set, it replaces the default local address.
     */
    private String LOCAL_SERVER = System.getProperty("remoteloader.server") != null ? System.getProperty("remoteloader.server") : "http://10.0.0.172/";
    /**
     * When true, requests go to LOCAL_SERVER's address and name the online host in an
     * X-Online-Host header.
     */
    private static boolean USING_LOCAL_SERVER = true;
    private static boolean SHOW_LOG = false;

    public StringBuffer responseBuffer = null;
    /**
     * Volatile so that values written by the polling thread and by callers on other threads are
     * seen by each other.
     */
    public volatile byte state = 0;
    public String request = "";
    public String endpoint = "";
    public String result = "";
    public int retryCount = 0;
    public Image loadedImage = null;

    /**
     * Shared by every loader, so it reports whether any instance is mid-request.
     */
    public static boolean busy = false;

    /**
     * The thread starts polling as soon as the loader is built, so request and endpoint should be
     * filled in before state is set to 1 or 4.
     */
    public RemoteLoader() {
        start();
    }

    public void run() {
        while (true) {
            try {
                sleep(100L);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (this.state == 1) {
                busy = true;
                this.result = postRequest(this.endpoint, this.request);
                // postRequest returns the text null for any failure, so a reply body reading
                // exactly null also counts as failure. A negative retryCount leaves state at 1 and
                // counts up toward 0, so the post repeats on the next tick. Otherwise the failure
                // ends in state 3 and the count resets to 0.
                if (this.result.equals("null")) {
                    if (this.retryCount < 0) {
                        this.retryCount += 1;
                    } else {
                        this.retryCount = 0;
                        this.state = 3;
                    }
                } else {
                    this.state = 2;
                }
                busy = false;
            } else if (this.state == 4) {
                busy = true;
                Image image = downloadImage();
                if (image == null) {
                    // Same retry rule as for posts.
                    if (this.retryCount < 0) {
                        this.retryCount += 1;
                    } else {
                        this.retryCount = 0;
                        this.state = 3;
                    }
                } else {
                    this.loadedImage = image;
                    this.state = 5;
                }
                busy = false;
            }
            // A collection is requested on every pass, idle ones included.
            System.gc();
        }
    }


    /**
     * Posts data as a UTF-8 form body to the chosen server plus action. Returns the decoded body
     * on HTTP 200, and the text null on any other code or exception.
     */
    private String postRequest(String action, String data) {
        DataInputStream reader = null;
        String response = null;
        try {
            final StringBuffer url;
            if (USING_LOCAL_SERVER) {
                url = new StringBuffer(LOCAL_SERVER).append(action);
            } else {
                url = new StringBuffer(ONLINE_SERVER).append(action);
            }
            log(url.toString());

            // Connector 请求资源
            this.connection = (HttpConnection) Connector.open(url.toString(), Connector.READ_WRITE, true);

            // 通过固定IP访问时需要额外的 X-Online-Host 头
            if (USING_LOCAL_SERVER) {
                this.connection.setRequestProperty("X-Online-Host", this.ONLINE_SERVER.substring(7, this.ONLINE_SERVER.length() - 1));
            }

            // Post属性
            this.connection.setRequestMethod("POST");

            this.connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            this.connection.setRequestProperty("Content-Language", "en-US");
            this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Counted in UTF-8 bytes to match what is written below, not in characters.
            this.connection.setRequestProperty("Content-Length", String.valueOf(data.getBytes("UTF-8").length));
            this.connection.setRequestProperty("charset", "UTF-8");

            // 写入post参数
            DataOutputStream dataOutputStream = new DataOutputStream(this.connection.openOutputStream());
            dataOutputStream.write(data.getBytes("UTF-8"));

            dataOutputStream.flush();
            dataOutputStream.close();

            if (this.connection.getResponseCode() == 200) {
                reader = new DataInputStream(this.connection.openInputStream());
                this.responseBuffer = new StringBuffer();
                // getLength gives -1 when the server sends no length. In that case, and also for a
                // declared length of 0, the body is read byte by byte until end of stream.
                int len = (int) this.connection.getLength();
                if (len > 0) {
                    byte[] buffer = new byte[len];
                    reader.readFully(buffer);
                    this.responseBuffer.append(new String(buffer, "UTF-8"));
                } else {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    int ch;
                    while ((ch = reader.read()) != -1) {
                        output.write(ch);
                    }
                    this.responseBuffer.append(new String(output.toByteArray(), "UTF-8"));
                }
                log(this.responseBuffer.toString());
                // Returns from inside try; the finally block still closes the connection and
                // reader.
                return this.responseBuffer.toString();
            }
            response = "null";
        } catch (Exception e) {
            // This message marks a refused network permission. Setting retryCount to 4 makes the
            // run loop move to state 3 at once instead of retrying.
            if ("Application not authorized to access the restricted API".equals(e.getMessage())) {
                this.retryCount = 4;
            }
            response = "null";
        } finally {
            try {
                if (this.connection != null) {
                    this.connection.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.connection = null;
            reader = null;
        }
        return response;
    }

    /**
     * Fetches the image whose absolute http URL is in request. With the local server, the URL's
     * path is moved onto LOCAL_SERVER. Returns null on a non-200 reply or any exception.
     */
    public Image downloadImage() {
        final String url;
        String prefix = null;
        Image res = null;

        if (USING_LOCAL_SERVER) {
            prefix = this.request.substring(0, 8 + this.request.substring(7).indexOf("/"));
            url = new StringBuffer().append(LOCAL_SERVER).append(this.request.substring(prefix.length())).toString();
        } else {
            url = this.request;
        }

        DataInputStream input = null;
        try {
            log(new StringBuffer().append("Download: ").append(url).toString());
            this.connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);

            // 通过固定IP访问时需要额外的 X-Online-Host 头
            if (USING_LOCAL_SERVER) {
                this.connection.setRequestProperty("X-Online-Host", prefix.substring(7, prefix.length() - 1));
            }

            if (this.connection.getResponseCode() == 200) {
                log("OK");
                input = this.connection.openDataInputStream();
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                int len;
                // read returns -1 at end of stream, which ends the loop.
                while ((len = input.read(buffer)) > 0) {
                    output.write(buffer, 0, len);
                }
                // Bytes that are not a valid image make createImage throw; the catch below then
                // leaves the result null.
                res = Image.createImage(output.toByteArray(), 0, output.size());
            }
        } catch (Exception e) {
            res = null;
            if ("Application not authorized to access the restricted API".equals(e.getMessage())) {
                this.retryCount = 4;
            }
        } finally {
            try {
                if (this.connection != null) {
                    this.connection.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
            }
            this.connection = null;
            input = null;
        }
        return res;
    }

    private void log(String message) {
        if (SHOW_LOG) {
            System.out.println(message);
        }
    }

}
