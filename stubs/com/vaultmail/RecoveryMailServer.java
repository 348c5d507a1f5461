// Stand-in for the recovery-mail server (not served): takes the form, writes the mail to a folder of its own, answers {"request":1}, or 0 for a bad address.
package com.vaultmail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A plain HTTP server on 127.0.0.1. Every POST is the forgot-passcode form: {@code ml} the
 * recovery address, {@code pwd} the passcode. Instead of sending the mail it writes it as a file
 * into its folder. The app reaches it when the system property {@code calculatorvault.mailUrl} holds
 * {@link #url()}.
 */
public class RecoveryMailServer {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private final File folder;
    private final HttpServer server;
    private int count;

    /** Binds 127.0.0.1 on the port (0: any free port); mails go to {@code folder}. */
    public RecoveryMailServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The address to give the app, e.g. {@code http://127.0.0.1:8080/send_mail_forgot.php}. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/send_mail_forgot.php";
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
        String mail = form.get("ml");
        int request = 0;
        if ("POST".equals(exchange.getRequestMethod()) && mail != null && EMAIL.matcher(mail).matches()) {
            writeMail(mail, form.get("pwd"));
            request = 1;
        }
        byte[] body = ("{\"request\":" + request + "}").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private synchronized void writeMail(String to, String pwd) throws IOException {
        folder.mkdirs();
        count++;
        File file = new File(folder, "mail-" + System.currentTimeMillis() + "-" + count + ".eml");
        String text = "To: " + to + "\r\n"
                + "Subject: Your vault passcode\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n"
                + "\r\n"
                + "You asked for your passcode. Your passcode is: " + pwd + "\r\n";
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        // The app's form entity is encoded as ISO-8859-1.
        return bytes.toString("ISO-8859-1");
    }

    private static Map<String, String> parseForm(String body) throws UnsupportedEncodingException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "ISO-8859-1"),
                        URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
            }
        }
        return form;
    }

    /** Runs the server: {@code RecoveryMailServer [port [folder]]}, default 8025 and "mail". */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8025;
        File folder = new File(args.length > 1 ? args[1] : "mail");
        RecoveryMailServer server = new RecoveryMailServer(port, folder);
        server.start();
        System.out.println("Recovery-mail server: -Dcalculatorvault.mailUrl=" + server.url()
                + " ; mails go to " + folder.getAbsolutePath());
    }
}
