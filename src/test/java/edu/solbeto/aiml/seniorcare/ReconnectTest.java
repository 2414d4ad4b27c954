/*
 * Checks that WebManagerService, after its first connection fails while a message is still unsent,
 * opens exactly one new connection once something listens. A plain ServerSocket is bound to
 * StandInServer's host and WebSocket port; it reads each request's first line and never replies,
 * so each connection attempt stays as one open socket.
 */
package edu.solbeto.aiml.seniorcare;

import static org.junit.Assert.assertEquals;

import edu.solbeto.aiml.seniorcare.services.webService.WebManagerService;

import host.Launcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;

/** WebManagerService with the server down: no server on this machine's WebSocket port at first. */
@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {
    /**
     * An id of its own, so only this service's requests match the path filter below.
     */
    private static final String DEVICE = "device-9";

    @Test
    public void failedConnectionAndUnsentMessageMakeOneNewTry() throws Exception {
        Launcher.prepareDevice(DEVICE);
        WebManagerService service = Robolectric.buildService(WebManagerService.class).create().get();
        service.sendMessage("search#" + DEVICE);
        // Gives the first attempt time to fail before anything listens.
        Thread.sleep(500);
        // The server comes up, taking connections and answering none, so each try that comes stays open.
        List<Socket> tries = new CopyOnWriteArrayList<>();
        try (ServerSocket server = new ServerSocket()) {
            // Address reuse lets the port be bound even while an earlier socket on it is still
            // closing.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(StandInServer.HOST, StandInServer.WS_PORT));
            Thread accepting = new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = server.accept();
                        String request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                        // The request line reads like GET /ws/device-9 HTTP/1.1, and the trailing
                        // space makes the match exact for this id.
                        if (request != null && request.contains("/ws/" + DEVICE + " ")) tries.add(socket);
                    }
                } catch (Exception closed) {
                    // the server socket closed at the end of the test
                }
            });
            accepting.start();
            // Advances the main looper's clock by 7 s so any delayed retry fires, then waits in
            // real time for the connection to arrive.
            ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
            Thread.sleep(1500);
            assertEquals(1, tries.size());
            service.onDestroy();
        } finally {
            // The sockets kept by the accept loop are closed here. The try-with-resources closes
            // the server socket, which ends the loop.
            for (Socket socket : tries) socket.close();
        }
    }
}
