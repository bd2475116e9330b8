// Stand-in for the school's academic system (the 正方 "jwglxt" pages that XUPT_Service and
// LoginActivity call), which no machine here can reach. It serves those pages on 127.0.0.1 from a
// data file of students (number, password, name, entry year) and their grades by term ("xnm-xqm"):
// a login page with a csrftoken and a session (JSESSIONID), an RSA public key, the login form with
// the password encrypted under that key, the student's record and the grades of one term.
package jwglxt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

public class AcademicServer {
    private static final String TIPS = "用户名或密码不正确，请重新输入！";
    private final JSONArray students;
    private final KeyPair keys;
    private final SecureRandom random = new SecureRandom();
    /** Session id to {csrftoken, logged-in number or null}. */
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
    private HttpServer server;

    public AcademicServer(String data) throws GeneralSecurityException {
        students = JSON.parseObject(data).getJSONArray("students");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
    }

    /** Starts on 127.0.0.1 (port 0: any free one) and returns the address for the "server" setting. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/jwglxt/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String id = session(exchange);
        String[] session = id == null ? null : sessions.get(id);
        boolean student = session != null && session[1] != null && session[1].equals(query.get("su"));
        switch (exchange.getRequestURI().getPath()) {
            case "/jwglxt/xtgl/login_slogin.html":
                if (!exchange.getRequestMethod().equals("POST")) {
                    id = hex(16);
                    sessions.put(id, new String[]{hex(16), null});
                    setSession(exchange, id);
                    send(exchange, 200, "<html><body><form method=\"post\"><input type=\"hidden\" id=\"csrftoken\" name=\"csrftoken\" value=\""
                            + sessions.get(id)[0] + "\"/></form></body></html>");
                } else if (session != null && session[1] != null) {
                    send(exchange, 200, "<html><body>" + find(session[1]).getString("name") + "</body></html>");
                } else if (session != null && session[0].equals(form.get("csrftoken")) && find(form.get("yhm")) != null
                        && find(form.get("yhm")).getString("password").equals(decrypt(form.get("mm")))) {
                    session[1] = form.get("yhm");
                    setSession(exchange, id);
                    send(exchange, 200, "<html><body>" + find(session[1]).getString("name") + "</body></html>");
                } else {
                    send(exchange, 200, "<html><body><div id=\"tips\">" + TIPS + "</div></body></html>");
                }
                break;
            case "/jwglxt/xtgl/login_getPublicKey.html":
                RSAPublicKey key = (RSAPublicKey) keys.getPublic();
                JSONObject json = new JSONObject();
                json.put("modulus", base64(key.getModulus()));
                json.put("exponent", base64(key.getPublicExponent()));
                send(exchange, 200, json.toJSONString());
                break;
            case "/jwglxt/xsxxxggl/xsxxwh_cxCkDgxsxx.html":
                if (!student) {
                    send(exchange, 401, "<html><body>未登录</body></html>");
                    break;
                }
                // The record built here holds only the number (xh), name (xm) and entry year
                // (njdm_id) from the data file, whereas the academic system's own record response
                // carries many more fields of the student's details.
                JSONObject record = new JSONObject();
                record.put("xh", session[1]);
                record.put("xm", find(session[1]).getString("name"));
                record.put("njdm_id", find(session[1]).getString("year"));
                send(exchange, 200, record.toJSONString());
                break;
            case "/jwglxt/cjcx/cjcx_cxXsgrcj.html":
                if (!student) {
                    send(exchange, 401, "<html><body>未登录</body></html>");
                    break;
                }
                JSONArray items = find(session[1]).getJSONObject("grades").getJSONArray(form.get("xnm") + "-" + form.get("xqm"));
                JSONObject grades = new JSONObject();
                grades.put("items", items == null ? new JSONArray() : items);
                send(exchange, 200, grades.toJSONString());
                break;
            default:
                send(exchange, 404, "<html><body>404</body></html>");
        }
    }

    private JSONObject find(String number) {
        for (int i = 0; i < students.size(); i++) {
            if (students.getJSONObject(i).getString("number").equals(number)) {
                return students.getJSONObject(i);
            }
        }
        return null;
    }

    /** The first JSESSIONID cookie that names a known session, a logged-in one before others. */
    private String session(HttpExchange exchange) {
        String found = null;
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("JSESSIONID") && sessions.containsKey(pair[1])) {
                    if (sessions.get(pair[1])[1] != null) {
                        return pair[1];
                    }
                    found = found == null ? pair[1] : found;
                }
            }
        }
        return found;
    }

    private static void setSession(HttpExchange exchange, String id) {
        exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/jwglxt");
    }

    private String decrypt(String mm) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            return new String(cipher.doFinal(Base64.getDecoder().decode(mm)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    private String hex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return String.format("%0" + 2 * bytes + "X", new BigInteger(1, data));
    }

    private static String base64(BigInteger number) {
        byte[] bytes = number.toByteArray();
        int skip = bytes[0] == 0 && bytes.length > 1 ? 1 : 0;
        return Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(bytes, skip, bytes.length));
    }

    /** Parses a form or query string; of a repeated name the first value counts. */
    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] parts = pair.split("=", 2);
                values.putIfAbsent(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", body.startsWith("{") ? "application/json;charset=utf-8" : "text/html;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the stand-in on its own: arguments [port (8080)] [data file (the bundled students.json)]. */
    public static void main(String[] args) throws Exception {
        String data;
        if (args.length > 1) {
            data = Files.readString(Path.of(args[1]));
        } else {
            try (InputStream in = AcademicServer.class.getResourceAsStream("/jwglxt/students.json")) {
                data = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        System.out.println("academic system stand-in at " + new AcademicServer(data).start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
    }
}
