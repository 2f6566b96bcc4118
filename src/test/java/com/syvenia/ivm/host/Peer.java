/*
 * Acts as a second phone. register and the static helpers call the backend's HTTP actions, named
 * in request headers. connect, send and receive exchange framed messages over one socket. Each
 * frame is a header padded with dots to 64 characters, then the body, then "|ivmmsgend".
 */
package com.syvenia.ivm.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A second phone: a plain HTTP and socket client speaking the same headers and frames as the app.
 */
public class Peer {
    public final String id;
    public final String name;
    private Socket socket;

    private Peer(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** Asks the backend for a user id for the device and, with a name, registers it. */
    public static Peer register(String device, String name) throws IOException {
        // The backend replies with the new user id in its Userid response header.
        String id = backend("getuid", "Deviceuuid", device).getHeaderField("Userid");
        if (name != null) {
            // getResponseCode is what sends the request, and the reply itself is unused.
            backend("saveuserinfo", "Userid", id, "Displayname", name, "Deviceuuid", device).getResponseCode();
        }
        return new Peer(id, name);
    }

    public static HttpURLConnection backend(String action, String... headers) throws IOException {
        // headers is read as name/value pairs, so it must have an even length.
        HttpURLConnection c = (HttpURLConnection) new URL("http://s2.chatserver.example:9080/serverside/userinfo").openConnection();
        c.setRequestProperty("Action", action);
        for (int i = 0; i < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        // Reading the response code completes the exchange before the caller reads headers or
        // body.
        c.getResponseCode();
        return c;
    }

    public static void saveProfile(String id, String name, int gender) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://chat.example:9080/profileserver/userinfo").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Action", "saveuserprofile");
        c.setDoOutput(true);
        // The JSON is built by hand, with gender and age sent as strings.
        c.getOutputStream().write(("{\"name\":\"" + name + "\",\"id\":\"" + id + "\",\"gender\":\"" + gender
                + "\",\"age\":\"0\"}").getBytes(StandardCharsets.UTF_8));
        c.getResponseCode();
    }

    /** The stored media file, or null when the backend answers 404. */
    public static byte[] media(String name) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://media.example/cast/mediamessages/" + name).openConnection();
        // Any status other than 200 gives null, not only 404.
        return c.getResponseCode() == 200 ? c.getInputStream().readAllBytes() : null;
    }

    public static void upload(String name, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://media.example/cast/mediamsg").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("filename", name);
        c.setDoOutput(true);
        c.getOutputStream().write(body);
        c.getResponseCode();
    }

    /** Opens the relay connection and registers it, as the app does with a frame to 0. */
    public Peer connect() throws IOException {
        socket = new Socket("chat.example", 5010);
        // A read that waits more than 15 seconds throws instead of hanging the test.
        socket.setSoTimeout(15000);
        // A frame addressed to "0" is how the connection is registered under this peer's id.
        send("0", "text", "hello", String.valueOf(System.currentTimeMillis()));
        return this;
    }

    public void send(String to, String type, String body, String time) throws IOException {
        // The length field counts the 64-character header, the 10 characters of "|ivmmsgend" and
        // the body. For "hello" it is 64 + 10 + 5 = 79.
        String header = "ivmmsgv1:" + type + ":" + (64 + 10 + body.length()) + ":" + id + ":" + to + ":" + time + ":|";
        StringBuilder frame = new StringBuilder(header);
        while (frame.length() < 64) {
            frame.append('.');
        }
        frame.append(body).append("|ivmmsgend");
        socket.getOutputStream().write(frame.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The next frame received, whole. */
    public String receive() throws IOException {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // Bytes are read one at a time until the text so far ends with the end marker. Exactly one
        // frame is consumed, and the next stays in the stream.
        while (!frame.toString(StandardCharsets.UTF_8).endsWith("|ivmmsgend")) {
            int b = in.read();
            if (b < 0) {
                // An end of stream before the marker means the frame never completed.
                throw new IOException("relay closed");
            }
            frame.write(b);
        }
        return frame.toString(StandardCharsets.UTF_8);
    }

    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }
}
