// Stand-in for the ZaqMessenger REST server, which can't be had here: a small working server on the
// JDK's HttpServer, started in the same JVM by the start example and the tests. Users, passwords
// and groups (an admin and its users) come from zaq-users.json beside this file; sessions, zaqs and
// images are kept in memory; a mail is written as a file into the mail folder. It speaks the
// app's protocol: POST, JSON in and out, Status 1 when done.
package zaqmessenger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZaqMessengerServer {

    private static final String PATH = "/ZaqMessenger/rest/";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private record Zaq(String id, String sender, String receiver, String text, String date, String imageBase64) {
        boolean between(String one, String other) {
            return sender.equals(one) && receiver.equals(other) || sender.equals(other) && receiver.equals(one);
        }
    }

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> adminOf = new HashMap<>();
    private final Map<String, List<String>> usersOf = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> deviceTokens = new HashMap<>();
    private final List<Zaq> zaqs = new ArrayList<>();
    private final Path mailFolder;
    private int lastId;

    public ZaqMessengerServer(Path mailFolder) throws IOException, JSONException {
        this.mailFolder = mailFolder;
        JSONObject data = new JSONObject(new String(
                ZaqMessengerServer.class.getResourceAsStream("zaq-users.json").readAllBytes(), StandardCharsets.UTF_8));
        JSONObject users = data.getJSONObject("Usuarios");
        for (Iterator<String> names = users.keys(); names.hasNext(); ) {
            String name = names.next();
            passwords.put(name, users.getString(name));
        }
        JSONArray groups = data.getJSONArray("Grupos");
        for (int i = 0; i < groups.length(); i++) {
            String admin = groups.getJSONObject(i).getString("GrupoAdminNom");
            JSONArray members = groups.getJSONObject(i).getJSONArray("Usuarios");
            List<String> names = new ArrayList<>();
            for (int j = 0; j < members.length(); j++) {
                names.add(members.getString(j));
                adminOf.put(members.getString(j), admin);
            }
            adminOf.put(admin, admin);
            usersOf.put(admin, names);
        }
    }

    /** Listens on a free port of 127.0.0.1 and returns "127.0.0.1:port". */
    public String start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** The push token that the user's last sign-in sent as DeviceToken. */
    public synchronized String deviceTokenOf(String user) {
        return deviceTokens.get(user);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer = answer(exchange.getRequestURI().getPath().substring(PATH.length()), request);
        } catch (JSONException | IllegalArgumentException e) {
            answer = refusal("Solicitud no v\u00e1lida");
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private JSONObject answer(String call, JSONObject request) throws JSONException, IOException {
        if (call.equals("LoginMobile")) {
            return login(request);
        }
        if (!List.of("GetZaqs", "SendZaq", "GetImage", "DeleteZaqs", "SendFileByMail").contains(call)) {
            return null;
        }
        String caller = sessions.get(request.optString("Token"));
        if (caller == null) {
            return refusal("Sesi\u00f3n no v\u00e1lida, inicie sesi\u00f3n nuevamente");
        }
        if (call.equals("GetImage")) {
            for (Zaq zaq : zaqs) {
                if (zaq.id.equals(request.optString("MensajeId")) && zaq.imageBase64 != null
                        && (zaq.sender.equals(caller) || zaq.receiver.equals(caller))) {
                    return done().put("FileBase64", zaq.imageBase64);
                }
            }
            return refusal("Imagen no encontrada");
        }
        String other = request.optString("UsuarioNom");
        if (!passwords.containsKey(other)) {
            return refusal("Usuario desconocido: " + other);
        }
        if (other.equals(caller) || !adminOf.get(other).equals(adminOf.get(caller))) {
            return refusal("El usuario " + other + " no pertenece a su grupo");
        }
        switch (call) {
            case "GetZaqs":
                JSONArray found = new JSONArray();
                for (Zaq zaq : zaqs) {
                    if (zaq.between(caller, other)) {
                        found.put(new JSONObject().put("MensajeId", zaq.id).put("Remitente", zaq.sender)
                                .put("MensajeTexto", zaq.text).put("MensajeFecha", zaq.date)
                                .put("MensajeImagen", zaq.imageBase64 != null));
                    }
                }
                return done().put("SDTZaqs", found);
            case "SendZaq":
                String id = String.valueOf(++lastId);
                String image = request.optString("FileBase64", null);
                String text = image != null ? id : request.optString("MensajeTexto");
                if (text.isEmpty()) {
                    return refusal("El mensaje est\u00e1 vac\u00edo");
                }
                zaqs.add(new Zaq(id, caller, other, text, LocalDateTime.now().format(DATE), image));
                return done();
            case "DeleteZaqs":
                zaqs.removeIf(zaq -> zaq.between(caller, other));
                return done();
            default:
                byte[] file = Base64.getMimeDecoder().decode(request.getString("FileBase64"));
                Path folder = Files.createDirectories(mailFolder.resolve(other));
                Files.write(folder.resolve((++lastId) + "-de-" + caller + ".jpg"), file);
                return done();
        }
    }

    private JSONObject login(JSONObject request) throws JSONException {
        String user = request.optString("UsuarioNom");
        if (!request.optString("UsuarioPassWord").equals(passwords.get(user))) {
            return refusal("Usuario o contrase\u00f1a incorrectos").put("Token", "");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        deviceTokens.put(user, request.optString("DeviceToken", null));
        String admin = adminOf.get(user);
        JSONArray users = new JSONArray();
        for (String name : usersOf.get(admin)) {
            users.put(new JSONObject().put("UsuarioNom", name));
        }
        JSONObject group = new JSONObject().put("GrupoAdminNom", admin).put("Usuarios", users);
        return done().put("Token", token).put("UsuarioAdmin", admin.equals(user))
                .put("SDTGrupos", new JSONArray().put(group));
    }

    private static JSONObject done() throws JSONException {
        return new JSONObject().put("Status", 1).put("ErrorMsg", "");
    }

    private static JSONObject refusal(String message) {
        try {
            return new JSONObject().put("Status", 0).put("ErrorMsg", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
