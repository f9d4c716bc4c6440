// Part of the server stand-in: routes filled by its area.
package server;

import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.file.Path;

final class SessionRoutes {

    private SessionRoutes() {
    }

    static void register(HttpsServer server, Path data) throws IOException {
    }
}
