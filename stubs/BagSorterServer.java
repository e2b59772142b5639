// Stand-in for the sorter server, which commands the sorter's machines and can't be had here.
// Run: java stubs/BagSorterServer.java <port> <sort plan file>; it listens on 127.0.0.1 only.
// GET .../getHHTResponse.php?awb=<code>;<feedlane> answers the plan's destination for the code, DNF when the
// plan lacks it, "Server Error" when the feed lane is missing or not a number; any other GET answers 200.
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class BagSorterServer {
    public static void main(String[] args) throws Exception {
        Map<String, String> plan = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(args[1]))) {
            String[] codeAndDestination = line.split(",", 2);
            if (codeAndDestination.length == 2) plan.put(codeAndDestination[0].trim(), codeAndDestination[1].trim());
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String answer = "";
            if (exchange.getRequestURI().getPath().endsWith("/getHHTResponse.php")) {
                String awb = String.valueOf(exchange.getRequestURI().getRawQuery()).replaceFirst("^awb=", "");
                int split = awb.lastIndexOf(';');
                String code = URLDecoder.decode(split < 0 ? awb : awb.substring(0, split), StandardCharsets.UTF_8);
                if (split < 0 || !awb.substring(split + 1).matches("\\d+")) answer = "Server Error: no feed lane number";
                else answer = plan.getOrDefault(code, "DNF");
                System.out.println(code + " on feed lane " + awb.substring(split + 1) + " -> " + answer);
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        System.out.println("Sorter server stand-in on http://127.0.0.1:" + args[0] + "/BagSorter/ with " + plan.size() + " planned codes");
    }
}
