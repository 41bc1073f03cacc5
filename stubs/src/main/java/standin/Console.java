// Stand-in for the Paper server's console: java -jar standin-paper-1.0.jar <plugin jar> [Essentials] [Vault]
package standin;

import java.io.*;
import java.nio.charset.StandardCharsets;

public final class Console {
    private Console() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("Usage: java -jar standin-paper-1.0.jar <plugin jar> [Essentials] [Vault]");
            System.exit(2);
        }
        StandinServer server = new StandinServer(new File(System.getProperty("user.dir")), System.out);
        for (int i = 1; i < args.length; i++) {
            server.loadStandin(args[i]);
        }
        server.loadPlugin(new File(args[0]));
        server.enablePlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && server.handle(line)) {
            // each line is handled, then one tick runs
        }
        server.stop();
    }
}
