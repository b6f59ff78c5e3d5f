/*
 * Stand-in for the web APIs of Google Drive, Dropbox and Microsoft Graph (OneDrive) and for their OAuth 2 sign-in,
 * written for this project: one HTTPS server (plain JDK) that answers, by the Host of each request, the calls that
 * DriveItem, DropboxItem, OneDriveDocumentFile, RemoteTaskRunner's delete tasks, CloudAccountDialog and AppAuth make.
 * The one account (the e-mail address it is given) owns a folder of this machine: every listing, item and download is
 * read from the folder at the time of the request, and a delete (Drive's trash, Dropbox's delete_v2, Graph's DELETE)
 * moves the file or folder into a bin folder. Item ids are the base64url of the path below the folder ("root": the
 * folder). The account has no shared drives and nothing shared with it.
 * Sign-in: the authorization endpoints approve every well-formed request at once, as a signed-in user who consents,
 * by redirecting to the request's redirect URI with a one-time code; the token endpoints change the code (checked
 * against client id, redirect URI and PKCE verifier) or a refresh token into an access token (one hour) that the API
 * calls need; Google's answer also carries an ID token (HS256) with the request's nonce. Tokens live in memory.
 *
 * The app keeps its URLs: its JVM resolves HOSTS to this machine through -Djdk.net.hosts.file=FILE (written by
 * "--hosts FILE") and trusts the keystore's certificate, which keytool makes for HOSTS (password PASSWORD).
 *
 * java -cp target/classes cloud.CloudServers FOLDER [EMAIL] [KEYSTORE]   (binds 127.0.0.1:443, so as root)
 * java -cp target/classes cloud.CloudServers --hosts FILE
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudServers {
    public static final String PASSWORD = "cloudstandin";
    public static final String[] HOSTS = {"accounts.google.com", "oauth2.googleapis.com", "openidconnect.googleapis.com",
            "www.googleapis.com", "www.dropbox.com", "api.dropbox.com", "api.dropboxapi.com", "content.dropboxapi.com",
            "login.microsoftonline.com", "graph.microsoft.com"};
    private static final String GOOGLE = "https://accounts.google.com";
    private static final String FOLDER_TYPE = "application/vnd.google-apps.folder";
    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();

    private final File root;
    private final File bin;
    private final String email;
    private final String subject;
    /** code -> service, client id, redirect URI, PKCE challenge, challenge method, nonce, scope */
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    /** service + " " + access token -> expiry (ms) */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    /** refresh token -> service, client id, scope */
    private final Map<String, String[]> refreshTokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final byte[] idTokenKey = new byte[32];
    private HttpsServer server;
    private ExecutorService executor;

    public CloudServers(File root, File bin, String email) {
        this.root = root.getAbsoluteFile();
        this.bin = bin.getAbsoluteFile();
        this.email = email;
        this.subject = Integer.toHexString(email.hashCode());
        random.nextBytes(idTokenKey);
    }

    /** Makes the keystore with keytool unless it exists: one key pair, its certificate valid for HOSTS. */
    public static File keystore(File file) throws IOException, InterruptedException {
        if (!file.exists()) {
            String san = "SAN=dns:" + String.join(",dns:", HOSTS);
            int exit = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                    "-alias", "cloud", "-dname", "CN=cloud stand-in", "-ext", san, "-validity", "30", "-storepass", PASSWORD,
                    "-keystore", file.getPath()).inheritIO().start().waitFor();
            if (exit != 0) {
                throw new IOException("keytool exited with " + exit);
            }
        }
        return file;
    }

    /** The server's key and, for clients, trust in its certificate. */
    public static SSLContext context(File keystore) throws Exception {
        KeyStore store = KeyStore.getInstance(keystore, PASSWORD.toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    /** Binds 127.0.0.1 on port (the app's URLs carry none: 443). */
    public void start(File keystore, int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context(keystore)));
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 2 && args[0].equals("--hosts")) {
            Files.write(new File(args[1]).toPath(), ("127.0.0.1 localhost " + String.join(" ", HOSTS) + "\n").getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (args.length < 1) {
            System.err.println("usage: java cloud.CloudServers FOLDER [EMAIL] [KEYSTORE] | --hosts FILE");
            System.exit(2);
        }
        File keystore = keystore(new File(args.length > 2 ? args[2] : args[0] + ".p12"));
        new CloudServers(new File(args[0]), new File(args[0] + ".bin"), args.length > 1 ? args[1] : "reader@example.com").start(keystore, 443);
        System.out.println("Drive, Dropbox and OneDrive stand-in serving " + args[0] + " on 127.0.0.1:443 (keystore " + keystore + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = exchange.getRequestURI().getPath();
            String service = host.contains("google") ? "google" : host.contains("dropbox") ? "dropbox" : "microsoft";
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            switch (host + path) {
                case "accounts.google.com/.well-known/openid-configuration":
                    // The discovery document names HS256 and a jwks_uri, but this stub signs ID
                    // tokens with a random in-memory HMAC key and serves no key set at that URI: a
                    // request there gets 401, or 404 with a token. Google, by contrast, signs ID
                    // tokens with RS256 and publishes its public keys at that URI.
                    send(exchange, 200, "{\"issuer\":\"" + GOOGLE + "\",\"authorization_endpoint\":\"" + GOOGLE + "/o/oauth2/v2/auth\","
                            + "\"token_endpoint\":\"https://oauth2.googleapis.com/token\",\"userinfo_endpoint\":\"https://openidconnect.googleapis.com/v1/userinfo\","
                            + "\"jwks_uri\":\"https://www.googleapis.com/oauth2/v3/certs\",\"response_types_supported\":[\"code\"],"
                            + "\"subject_types_supported\":[\"public\"],\"id_token_signing_alg_values_supported\":[\"HS256\"],"
                            + "\"scopes_supported\":[\"openid\",\"email\",\"profile\"],\"code_challenge_methods_supported\":[\"plain\",\"S256\"]}");
                    return;
                case "accounts.google.com/o/oauth2/v2/auth":
                case "www.dropbox.com/oauth2/authorize":
                case "login.microsoftonline.com/common/oauth2/v2.0/authorize":
                    authorize(exchange, service, query);
                    return;
                case "oauth2.googleapis.com/token":
                case "api.dropbox.com/oauth2/token":
                case "login.microsoftonline.com/common/oauth2/v2.0/token":
                    token(exchange, service);
                    return;
            }
            String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            Long expiry = tokens.get(service + " " + bearer.replaceFirst("^Bearer ", ""));
            if (expiry == null || expiry < System.currentTimeMillis()) {
                // This 401 body has Google's error shape for all three services. Dropbox answers
                // an unauthorized call with its own error_summary form, and Graph with a string
                // error code.
                send(exchange, 401, "{\"error\":{\"code\":401,\"message\":\"invalid or expired access token\"}}");
            } else if (host.equals("openidconnect.googleapis.com") && path.equals("/v1/userinfo")) {
                send(exchange, 200, "{\"sub\":" + q(subject) + ",\"name\":" + q(name()) + ",\"email\":" + q(email) + ",\"email_verified\":true}");
            } else if (host.equals("www.googleapis.com")) {
                drive(exchange, path, query);
            } else if (host.endsWith("dropboxapi.com")) {
                dropbox(exchange, path);
            } else if (host.equals("graph.microsoft.com")) {
                graph(exchange, path, query);
            } else {
                send(exchange, 404, "{\"error\":\"not_found\"}");
            }
        } catch (Exception e) {
            try {
                send(exchange, 500, "{\"error\":" + q(String.valueOf(e)) + "}");
            } catch (IOException headersSent) {
                // the answer had begun: closing it is all that is left
            }
        } finally {
            exchange.close();
        }
    }

    // OAuth 2

    private void authorize(HttpExchange exchange, String service, Map<String, String> p) throws IOException {
        String redirect = p.get("redirect_uri");
        if (!"code".equals(p.get("response_type")) || p.get("client_id") == null || redirect == null) {
            send(exchange, 400, "{\"error\":\"invalid_request\"}");
            return;
        }
        String code = newToken();
        codes.put(code, new String[] {service, p.get("client_id"), redirect, p.get("code_challenge"), p.get("code_challenge_method"),
                p.get("nonce"), p.get("scope")});
        String state = p.get("state") != null ? "&state=" + URLEncoder.encode(p.get("state"), StandardCharsets.UTF_8) : "";
        exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code + state);
        send(exchange, 302, null);
    }

    private void token(HttpExchange exchange, String service) throws Exception {
        // The client_secret is never read, so any secret or none is accepted. Google, Dropbox and
        // Microsoft check the secret for confidential clients.
        Map<String, String> p = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String client = p.get("client_id");
        String basic = exchange.getRequestHeaders().getFirst("Authorization");
        if (basic != null && basic.startsWith("Basic ")) {
            client = new String(Base64.getDecoder().decode(basic.substring(6)), StandardCharsets.UTF_8).split(":")[0];
        }
        String[] grant;
        String nonce = null;
        String refresh = p.get("refresh_token");
        if ("authorization_code".equals(p.get("grant_type"))) {
            String[] code = codes.remove(String.valueOf(p.get("code")));
            if (code == null || !code[0].equals(service) || !code[1].equals(client) || !code[2].equals(p.get("redirect_uri"))
                    || !verifies(code[3], code[4], p.get("code_verifier"))) {
                send(exchange, 400, "{\"error\":\"invalid_grant\"}");
                return;
            }
            grant = new String[] {service, client, code[6]};
            nonce = code[5];
            // A refresh token is issued on every code exchange, and it is echoed back unchanged on
            // each refresh. Google, by contrast, issues one only for offline access and leaves it
            // out of refresh responses.
            refresh = newToken();
            refreshTokens.put(refresh, grant);
        } else if ("refresh_token".equals(p.get("grant_type"))) {
            grant = refreshTokens.get(String.valueOf(refresh));
            if (grant == null || !grant[0].equals(service) || !grant[1].equals(client)) {
                send(exchange, 400, "{\"error\":\"invalid_grant\"}");
                return;
            }
        } else {
            send(exchange, 400, "{\"error\":\"unsupported_grant_type\"}");
            return;
        }
        String access = newToken();
        tokens.put(service + " " + access, System.currentTimeMillis() + 3600_000L);
        String scope = grant[2] != null ? ",\"scope\":" + q(grant[2]) : "";
        String idToken = service.equals("google") && scope.contains("openid") ? ",\"id_token\":" + q(idToken(client, nonce)) : "";
        send(exchange, 200, "{\"access_token\":" + q(access) + ",\"token_type\":\"Bearer\",\"expires_in\":3600,\"refresh_token\":" + q(refresh)
                + scope + idToken + "}");
    }

    private static boolean verifies(String challenge, String method, String verifier) throws Exception {
        if (challenge == null) {
            return true;
        }
        if (verifier == null) {
            return false;
        }
        return challenge.equals("S256".equals(method)
                ? B64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII))) : verifier);
    }

    private String idToken(String client, String nonce) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        String claims = "{\"iss\":\"" + GOOGLE + "\",\"aud\":" + q(client) + ",\"sub\":" + q(subject) + ",\"email\":" + q(email)
                + ",\"email_verified\":true,\"iat\":" + now + ",\"exp\":" + (now + 3600) + (nonce != null ? ",\"nonce\":" + q(nonce) : "") + "}";
        String content = B64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + B64.encodeToString(claims.getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(idTokenKey, "HmacSHA256"));
        return content + "." + B64.encodeToString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return B64.encodeToString(bytes);
    }

    // Google Drive (v3 files and drives, v2 trash)

    private void drive(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        if (path.equals("/drive/v3/drives")) {
            send(exchange, 200, "{\"kind\":\"drive#driveList\",\"drives\":[]}");
        } else if (path.equals("/drive/v3/files")) {
            // the query forms the app sends: "'ID' in parents", with "sharedWithMe = true" (nothing is shared
            // here), "trashed = false" (trashed items have left the folder) and a folder-only mimeType filter
            String q = query.getOrDefault("q", "");
            Matcher parent = Pattern.compile("'([^']*)' in parents").matcher(q);
            File folder = parent.find() ? file(parent.group(1)) : null;
            List<String> files = new ArrayList<>();
            for (File f : children(folder)) {
                if (f.isDirectory() || !q.contains("mimeType='" + FOLDER_TYPE + "'")) {
                    files.add(driveFile(f));
                }
            }
            String[] next = new String[1];
            // The pageToken is a plain offset, so a non-numeric token throws and comes back as a
            // 500. Any pageSize is taken, and one below 1 counts as 1, where Drive accepts 1 to
            // 1000.
            files = page(files, query.get("pageToken"), Integer.parseInt(query.getOrDefault("pageSize", "100")), next);
            send(exchange, 200, "{\"kind\":\"drive#fileList\"" + (next[0] != null ? ",\"nextPageToken\":" + q(next[0]) : "")
                    + ",\"files\":[" + String.join(",", files) + "]}");
        } else {
            Matcher m = Pattern.compile("/drive/(v3/files/([^/]+)|v2/files/([^/]+)/trash)").matcher(path);
            File f = !m.matches() ? null : file(m.group(2) != null ? m.group(2) : m.group(3));
            if (f == null || !f.exists()) {
                send(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"File not found\"}}");
            } else if (m.group(3) != null && exchange.getRequestMethod().equals("POST")) {
                String id = id(f);
                // Trashing moves the file out of the folder, so its id gives 404 afterwards. In
                // Drive, a trashed file keeps its id and is still returned, marked trashed, until
                // the trash is emptied.
                moveToBin(f);
                send(exchange, 200, "{\"kind\":\"drive#file\",\"id\":" + q(id) + ",\"title\":" + q(f.getName()) + ",\"labels\":{\"trashed\":true}}");
            } else if (m.group(2) != null && exchange.getRequestMethod().equals("GET")) {
                if ("media".equals(query.get("alt"))) {
                    sendFile(exchange, f);
                } else {
                    send(exchange, 200, driveFile(f));
                }
            } else {
                send(exchange, 405, "{\"error\":{\"code\":405,\"message\":\"method not allowed\"}}");
            }
        }
    }

    private String driveFile(File f) {
        // Every item carries size, modifiedTime and shared, whatever the fields parameter asks
        // for. Drive v3 returns only a few default fields unless fields names more.
        return "{\"kind\":\"drive#file\",\"id\":" + q(id(f)) + ",\"name\":" + q(f.getName()) + ",\"mimeType\":" + q(f.isDirectory() ? FOLDER_TYPE : mime(f))
                + (f.isDirectory() ? "" : ",\"size\":\"" + f.length() + "\"") + ",\"modifiedTime\":" + q(time(f)) + ",\"shared\":false}";
    }

    // Dropbox (API v2)

    private void dropbox(HttpExchange exchange, String path) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        switch (path) {
            case "/2/users/get_current_account":
                send(exchange, 200, "{\"account_id\":\"dbid:" + subject + "\",\"name\":{\"display_name\":" + q(name()) + "},\"email\":" + q(email)
                        + ",\"email_verified\":true,\"disabled\":false}");
                return;
            case "/2/files/list_folder":
            case "/2/files/list_folder/continue": {
                // Flags such as recursive and include_deleted are ignored, and only the direct
                // children are listed. Dropbox paths are case-insensitive, but here they resolve
                // on the local file system, and "/" is taken as the root where Dropbox wants "".
                String folderPath = str(body, "path");
                String offset = null;
                int limit = 2000;
                Matcher number = Pattern.compile("\"limit\"\\s*:\\s*(\\d+)").matcher(body);
                if (number.find()) {
                    limit = Integer.parseInt(number.group(1));
                }
                if (path.endsWith("/continue")) {
                    // the cursor holds the folder, the next offset and the page size
                    String[] cursor = new String(Base64.getUrlDecoder().decode(String.valueOf(str(body, "cursor"))), StandardCharsets.UTF_8).split("\n");
                    folderPath = cursor[0];
                    offset = cursor[1];
                    limit = Integer.parseInt(cursor[2]);
                }
                File folder = dropboxFile(folderPath);
                if (folder == null || !folder.isDirectory()) {
                    String reason = folder != null && folder.exists() ? "not_folder" : "not_found";
                    send(exchange, 409, "{\"error_summary\":\"path/" + reason + "/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"" + reason + "\"}}}");
                    return;
                }
                List<String> entries = new ArrayList<>();
                for (File f : children(folder)) {
                    entries.add(dropboxEntry(f));
                }
                String[] next = new String[1];
                entries = page(entries, offset, limit, next);
                // After the last page, the cursor is reset to offset 0, so list_folder/continue on
                // it lists the folder again from the start. In Dropbox, that cursor returns only
                // the changes made since the listing.
                String cursor = folderPath + "\n" + (next[0] != null ? next[0] : "0") + "\n" + limit;
                send(exchange, 200, "{\"entries\":[" + String.join(",", entries) + "],\"cursor\":"
                        + q(B64.encodeToString(cursor.getBytes(StandardCharsets.UTF_8))) + ",\"has_more\":" + (next[0] != null) + "}");
                return;
            }
            case "/2/files/delete_v2":
            case "/2/files/download": {
                boolean download = path.endsWith("download");
                File f = dropboxFile(str(download ? String.valueOf(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg")) : body, "path"));
                if (f == null || !f.exists() || f.equals(root) || download && f.isDirectory()) {
                    String reason = f != null && f.isDirectory() ? "not_file" : "not_found";
                    send(exchange, 409, "{\"error_summary\":\"path/" + reason + "/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"" + reason + "\"}}}");
                } else if (download) {
                    exchange.getResponseHeaders().set("Dropbox-API-Result", dropboxEntry(f));
                    sendFile(exchange, f);
                } else {
                    String metadata = dropboxEntry(f);
                    moveToBin(f);
                    send(exchange, 200, "{\"metadata\":" + metadata + "}");
                }
                return;
            }
        }
        send(exchange, 404, "{\"error_summary\":\"unknown endpoint\"}");
    }

    /** A Dropbox path ("" or "/" the folder itself, else "/a/b"), or null. */
    private File dropboxFile(String path) {
        if (path == null || !path.isEmpty() && !path.startsWith("/")) {
            return null;
        }
        return inside(new File(root, path));
    }

    private String dropboxEntry(File f) {
        String path = "/" + relative(f);
        String common = ",\"name\":" + q(f.getName()) + ",\"path_lower\":" + q(path.toLowerCase(Locale.ROOT)) + ",\"path_display\":" + q(path)
                + ",\"id\":" + q("id:" + id(f));
        if (f.isDirectory()) {
            return "{\".tag\":\"folder\"" + common + "}";
        }
        return "{\".tag\":\"file\"" + common + ",\"client_modified\":" + q(time(f)) + ",\"server_modified\":" + q(time(f))
                + ",\"rev\":\"" + Long.toHexString(f.lastModified()) + "\",\"size\":" + f.length() + ",\"is_downloadable\":true}";
    }

    // Microsoft Graph (OneDrive)

    private void graph(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        if (path.equals("/v1.0/me")) {
            send(exchange, 200, "{\"id\":" + q(subject) + ",\"displayName\":" + q(name()) + ",\"userPrincipalName\":" + q(email) + ",\"mail\":" + q(email) + "}");
            return;
        }
        if (path.equals("/v1.0/me/drive/sharedWithMe")) {
            send(exchange, 200, "{\"value\":[]}");
            return;
        }
        // an item: /me/drive/root, /me/drive/root:/a/b: or /drives/D/items/I, then "/children", "/content" or nothing
        File f = null;
        String rest = "";
        Matcher byId = Pattern.compile("/v1\\.0/drives/([^/]+)/items/([^/]+)(.*)").matcher(path);
        if (path.startsWith("/v1.0/me/drive/root")) {
            rest = path.substring("/v1.0/me/drive/root".length());
            f = root;
            if (rest.startsWith(":")) {
                int end = rest.indexOf(':', 1) < 0 ? rest.length() : rest.indexOf(':', 1);
                f = inside(new File(root, rest.substring(1, end)));
                rest = rest.substring(Math.min(end + 1, rest.length()));
            }
        } else if (byId.matches() && byId.group(1).equals(subject)) {
            f = file(byId.group(2));
            rest = byId.group(3);
        }
        if (f == null || !f.exists()) {
            send(exchange, 404, "{\"error\":{\"code\":\"itemNotFound\",\"message\":\"The resource could not be found.\"}}");
            return;
        }
        switch (exchange.getRequestMethod() + " " + rest) {
            case "GET ":
                send(exchange, 200, graphItem(f));
                return;
            case "GET /children": {
                List<String> items = new ArrayList<>();
                for (File child : children(f)) {
                    items.add(graphItem(child));
                }
                String[] next = new String[1];
                int top = Integer.parseInt(query.getOrDefault("$top", "200"));
                items = page(items, query.get("$skiptoken"), top, next);
                String link = next[0] == null ? "" : ",\"@odata.nextLink\":" + q("https://graph.microsoft.com" + path + "?$top=" + top + "&$skiptoken=" + next[0]);
                send(exchange, 200, "{\"value\":[" + String.join(",", items) + "]" + link + "}");
                return;
            }
            // The bytes are sent directly with a 200, whereas Graph answers a content GET with a
            // 302 redirect to a short-lived download URL.
            case "GET /content":
                if (f.isFile()) {
                    sendFile(exchange, f);
                    return;
                }
                break;
            case "DELETE ":
                if (!f.equals(root)) {
                    moveToBin(f);
                    send(exchange, 204, null);
                    return;
                }
                break;
        }
        send(exchange, 400, "{\"error\":{\"code\":\"invalidRequest\",\"message\":\"Invalid request\"}}");
    }

    private String graphItem(File f) {
        String parent = f.equals(root) ? "" : ",\"id\":" + q(id(f.getParentFile())) + ",\"path\":" + q("/drive/root:" + ("/" + relative(f.getParentFile())).replaceAll("/$", ""));
        String kind = f.isDirectory() ? "\"folder\":{\"childCount\":" + children(f).size() + "}" : "\"file\":{\"mimeType\":" + q(mime(f)) + "}";
        return "{\"id\":" + q(id(f)) + ",\"name\":" + q(f.getName()) + ",\"size\":" + (f.isDirectory() ? 0 : f.length()) + ",\"lastModifiedDateTime\":" + q(time(f))
                + ",\"parentReference\":{\"driveId\":" + q(subject) + ",\"driveType\":\"personal\"" + parent + "}," + kind + "}";
    }

    // the folder

    private String id(File f) {
        return f.equals(root) ? "root" : B64.encodeToString(relative(f).getBytes(StandardCharsets.UTF_8));
    }

    /** The file of an id, or null. */
    private File file(String id) {
        try {
            return id.equals("root") ? root : inside(new File(root, new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8)));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The file if it is the folder or below it, else null. */
    private File inside(File f) {
        try {
            File canonical = f.getCanonicalFile();
            return canonical.equals(root.getCanonicalFile()) ? root : canonical.getPath().startsWith(root.getCanonicalPath() + File.separator) ? canonical : null;
        } catch (IOException e) {
            return null;
        }
    }

    private String relative(File f) {
        try {
            return root.getCanonicalFile().toPath().relativize(f.getCanonicalFile().toPath()).toString().replace(File.separatorChar, '/');
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<File> children(File folder) {
        File[] files = folder != null ? folder.listFiles() : null;
        List<File> list = files != null ? new ArrayList<>(Arrays.asList(files)) : new ArrayList<>();
        list.sort(null);
        return list;
    }

    private void moveToBin(File f) throws IOException {
        bin.mkdirs();
        File target = new File(bin, f.getName());
        for (int i = 2; target.exists(); i++) {
            target = new File(bin, i + " " + f.getName());
        }
        Files.move(f.toPath(), target.toPath());
    }

    private String name() {
        return email.replaceAll("@.*", "");
    }

    private static String mime(File f) {
        String type = URLConnection.guessContentTypeFromName(f.getName());
        return type != null ? type : "application/octet-stream";
    }

    private static String time(File f) {
        return Instant.ofEpochMilli(f.lastModified()).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /** One page of items from the offset in token; next[0] is the next page's token, or null after the last. */
    private static List<String> page(List<String> items, String token, int size, String[] next) {
        int from = Math.min(token != null ? Integer.parseInt(token) : 0, items.size());
        int to = Math.min(items.size(), from + Math.max(size, 1));
        next[0] = to < items.size() ? Integer.toString(to) : null;
        return items.subList(from, to);
    }

    // HTTP and JSON

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json != null ? json.getBytes(StandardCharsets.UTF_8) : new byte[0];
        if (json != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(code, bytes.length > 0 ? bytes.length : -1);
        exchange.getResponseBody().write(bytes);
    }

    private static void sendFile(HttpExchange exchange, File f) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, f.length() > 0 ? f.length() : -1);
        Files.copy(f.toPath(), exchange.getResponseBody());
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** The string value of a key in a flat JSON object, unescaped, or null. */
    private static String str(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) {
            return null;
        }
        String s = m.group(1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                c = s.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                    i += 4;
                } else {
                    c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    /** A JSON string; non-ASCII escaped, so that it also fits an HTTP header. */
    private static String q(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }
}
