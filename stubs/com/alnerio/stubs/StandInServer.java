/*
 * A stand-in for the app's REST server and for Amazon S3, for this machine only. Everything is
 * kept in memory and is gone when the process stops. One port serves both:
 *   http://127.0.0.1:PORT/vendor/             the app's base URL (API under /vendor/api/v1/)
 *   http://127.0.0.1:PORT/{bucket}/{key...}   S3, path-style (any first segment but "vendor")
 * Written from the app's calls (APICalls, LoadingActivity, WebActivity); signatures and
 * passwords are not protected in any way.
 */
package com.alnerio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInServer {
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final String[] PATIENT_FIELDS = {"first_name", "last_name", "dob", "identifier"};
    private static final String NO_SUCH_KEY = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code>"
            + "<Message>The specified key does not exist.</Message></Error>";

    private static class User {
        int id;
        String email, password, firstName, lastName, accessKeyId, secretKey;
    }

    private static class Patient {
        int id;
        User owner;
        Map<String, String> fields = new HashMap<>();
        Instant updatedAt;
    }

    private static class Link {
        int id;
        User user;
        Patient patient;
        Instant createdAt;
    }

    private static class Recording {
        int id;
        User creator;
        Patient patient;
        Instant createdAt;
        String fileName, position, stance, kind;
    }

    private static class Note {
        int id;
        User author;
        Recording recording;
        String content;
        Instant createdAt, updatedAt;
    }

    /** A patient that vanished for some users (deleted, or unshared from them) at a given time. */
    private record Removal(int patientId, Set<Integer> userIds, Instant at) {}

    private record StoredObject(byte[] data, String contentType, String etag, Instant modified) {}

    private record Reply(int status, String body, String location) {}

    private static class HttpError extends RuntimeException {
        final int status;
        final String[] messages;

        HttpError(int status, String... messages) {
            super(messages[0]);
            this.status = status;
            this.messages = messages;
        }
    }

    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<Integer, Patient> patients = new LinkedHashMap<>();
    private final Map<Integer, Link> links = new LinkedHashMap<>();
    private final Map<Integer, Recording> recordings = new LinkedHashMap<>();
    private final Map<Integer, Note> notes = new LinkedHashMap<>();
    private final List<Removal> removals = new ArrayList<>();
    private final Map<String, StoredObject> objects = new ConcurrentHashMap<>();
    private int userIds, patientIds, linkIds, recordingIds, noteIds;

    public StandInServer(int port) {
        this.requestedPort = port;
    }

    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot listen on port " + requestedPort, e);
        }
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) {
        StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        s.start();
        System.out.println("App base URL: http://127.0.0.1:" + s.port() + "/vendor/");
        System.out.println("S3 endpoint:  http://127.0.0.1:" + s.port() + "/");
    }

    // ---- transport ----

    private void handle(HttpExchange ex) {
        try {
            String method = ex.getRequestMethod().toUpperCase();
            String[] parts = ex.getRequestURI().getRawPath().split("/", 3);
            if (parts.length > 1 && parts[1].equals("vendor")) {
                vendorRequest(ex, method, parts.length > 2 ? parts[2] : "");
            } else {
                s3Request(ex, method);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private void vendorRequest(HttpExchange ex, String method, String path) throws Exception {
        Map<String, String> params = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        Reply reply;
        try {
            reply = route(method, path, params, ex.getRequestHeaders().getFirst("Host"));
        } catch (HttpError e) {
            reply = new Reply(e.status, new JSONObject().put("errors", new JSONArray(List.of(e.messages))).toString(), null);
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, new JSONObject().put("errors", new JSONArray(List.of(e.toString()))).toString(), null);
        }
        if (reply.location() != null) ex.getResponseHeaders().set("Location", reply.location());
        send(ex, reply.status(), "application/json", reply.body().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok(Object json) {
        return new Reply(200, json.toString(), null);
    }

    // ---- routing ----

    private synchronized Reply route(String method, String path, Map<String, String> p, String host) throws Exception {
        if (method.equals("POST") && path.equals("users/password")) return resetPassword(p);
        if (method.equals("GET") && path.equals("setup_chrono")) return setupChrono(p, host);
        if (!path.startsWith("api/v1/")) throw new HttpError(404, "Not found: " + method + " /vendor/" + path);
        List<Integer> ids = new ArrayList<>();
        StringBuilder key = new StringBuilder(method).append(' ');
        for (String segment : path.substring("api/v1/".length()).split("/")) {
            if (segment.matches("\\d{1,9}")) {
                ids.add(Integer.parseInt(segment));
                segment = "#";
            }
            key.append(segment).append('/');
        }
        int id = ids.isEmpty() ? 0 : ids.get(0);
        switch (key.toString()) {
            case "POST users/": return signUp(p);
            case "POST users/sign_in/": return signIn(p);
            case "DELETE users/sign_out/": return signOut(p);
            case "GET users/#/token/": return checkToken(id, p);
            case "PUT users/": return updateUser(p);
            case "PATCH users/": return changePassword(p);
            case "GET users/#/search/": return search(id, p);
            case "POST patients/": return addPatient(p);
            case "GET patients/#/": return getPatient(id, p);
            case "PUT patients/#/": return updatePatient(id, p);
            case "DELETE patients/#/": return deletePatient(id, p);
            case "POST patients/#/accessible_patients/": return share(id, p);
            case "DELETE accessible_patients/#/": return unshare(id, p);
            case "GET patients/#/recordings/": return listRecordings(id, p);
            case "POST patients/#/recordings/": return addRecording(id, p);
            case "GET recordings/#/": return ok(new JSONObject().put("recording", recordingJson(visibleRecording(id, auth(p)))));
            case "DELETE recordings/#/": return deleteRecording(id, p);
            case "GET recordings/#/notes/": return listNotes(id, p);
            case "POST recordings/#/notes/": return addNote(id, p);
            case "PUT notes/#/": return updateNote(id, p);
            case "DELETE notes/#/": return deleteNote(id, p);
            default: throw new HttpError(404, "Not found: " + method + " /vendor/" + path);
        }
    }

    private static Instant now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS);
    }

    private User auth(Map<String, String> p) {
        User u = tokens.get(p.getOrDefault("token", ""));
        if (u == null) throw new HttpError(401, "Invalid or expired token");
        return u;
    }

    private User userByEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    // ---- accounts ----

    private JSONObject userJson(User u) throws Exception {
        return new JSONObject().put("id", u.id).put("first_name", u.firstName).put("last_name", u.lastName)
                .put("email", u.email).put("salutation", "");
    }

    private Reply signUp(Map<String, String> p) throws Exception {
        String email = p.getOrDefault("user[email]", "").trim(), password = p.getOrDefault("user[password]", "");
        List<String> errors = new ArrayList<>();
        if (email.isEmpty()) errors.add("Email is required");
        else if (userByEmail(email) != null) errors.add("Email is already in use");
        if (password.length() < 8) errors.add("Password must be at least 8 characters");
        if (!password.equals(p.getOrDefault("user[password_confirmation]", ""))) errors.add("Passwords do not match");
        if (!errors.isEmpty()) throw new HttpError(422, errors.toArray(new String[0]));
        User u = new User();
        u.id = ++userIds;
        u.email = email;
        u.password = password;
        u.firstName = p.getOrDefault("user[first_name]", "");
        u.lastName = p.getOrDefault("user[last_name]", "");
        u.accessKeyId = "STANDINKEY" + u.id;
        u.secretKey = UUID.randomUUID().toString();
        users.put(u.id, u);
        return ok(new JSONObject().put("user", userJson(u)));
    }

    private Reply signIn(Map<String, String> p) throws Exception {
        User u = userByEmail(p.getOrDefault("user[email]", ""));
        if (u == null || !u.password.equals(p.getOrDefault("user[password]", ""))) {
            throw new HttpError(401, "Invalid email or password.");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, u);
        return ok(userJson(u).put("authentication_token", token).put("s3_access_tokens",
                new JSONObject().put("access_key_id", u.accessKeyId).put("secret_access_key", u.secretKey)));
    }

    private Reply signOut(Map<String, String> p) {
        tokens.remove(p.getOrDefault("token", ""));
        return ok("{}");
    }

    private Reply checkToken(int userId, Map<String, String> p) throws Exception {
        User u = tokens.get(p.getOrDefault("token", ""));
        String state = u != null && u.id == userId ? "Token valid" : "Token invalid";
        return ok(new JSONObject().put("result", new JSONArray().put(state)));
    }

    private Reply updateUser(Map<String, String> p) throws Exception {
        User u = auth(p);
        String email = p.get("user[email]");
        if (email != null) {
            User other = userByEmail(email);
            if (other != null && other != u) throw new HttpError(422, "Email is already in use");
            u.email = email.trim();
        }
        if (p.containsKey("user[first_name]")) u.firstName = p.get("user[first_name]");
        if (p.containsKey("user[last_name]")) u.lastName = p.get("user[last_name]");
        return ok(userJson(u));
    }

    private Reply changePassword(Map<String, String> p) throws Exception {
        User u = auth(p);
        if (!u.password.equals(p.getOrDefault("user[current_password]", ""))) {
            throw new HttpError(422, "Current password is invalid");
        }
        String password = p.getOrDefault("user[password]", "");
        if (password.length() < 8) throw new HttpError(422, "Password must be at least 8 characters");
        u.password = password;
        return ok(userJson(u));
    }

    private Reply resetPassword(Map<String, String> p) throws Exception {
        User u = userByEmail(p.getOrDefault("user[email]", ""));
        if (u == null) throw new HttpError(422, "Email not found");
        return ok(new JSONObject().put("message", "Password reset instructions were sent to " + u.email));
    }

    private Reply setupChrono(Map<String, String> p, String host) {
        auth(p);
        String base = "http://" + (host != null ? host : "127.0.0.1:" + port()) + "/vendor/";
        return new Reply(302, "{}", base + "#/dashboard/patients");
    }

    // ---- patients and sharing ----

    private Link linkOf(Patient p, User u) {
        for (Link l : links.values()) if (l.patient == p && l.user == u) return l;
        return null;
    }

    private boolean canSee(Patient p, User u) {
        return p.owner == u || linkOf(p, u) != null;
    }

    private Patient visiblePatient(int id, User u) {
        Patient p = patients.get(id);
        if (p == null) throw new HttpError(404, "Patient not found");
        if (!canSee(p, u)) throw new HttpError(403, "You may not access this patient");
        return p;
    }

    private Patient ownedPatient(int id, User u) {
        Patient p = visiblePatient(id, u);
        if (p.owner != u) throw new HttpError(403, "Only the patient's owner may do this");
        return p;
    }

    private JSONObject linkJson(Link l) throws Exception {
        return new JSONObject().put("id", l.id).put("user_id", l.user.id).put("patient_id", l.patient.id);
    }

    private JSONObject patientJson(Patient p, User caller) throws Exception {
        JSONObject o = new JSONObject().put("id", p.id);
        for (String f : PATIENT_FIELDS) o.put(f, p.fields.getOrDefault(f, ""));
        JSONArray shares = new JSONArray();
        for (Link l : links.values()) if (l.patient == p) shares.put(linkJson(l));
        return o.put("shared", p.owner != caller)
                .put("user", new JSONObject().put("id", p.owner.id).put("first_name", p.owner.firstName)
                        .put("last_name", p.owner.lastName).put("salutation", ""))
                .put("accessible_patients", shares)
                .put("updated_at", TIME.format(p.updatedAt));
    }

    private Reply addPatient(Map<String, String> p) throws Exception {
        User u = auth(p);
        if (p.getOrDefault("identifier", "").isEmpty()) throw new HttpError(422, "Identifier is required");
        Patient pt = new Patient();
        pt.id = ++patientIds;
        pt.owner = u;
        for (String f : PATIENT_FIELDS) pt.fields.put(f, p.getOrDefault(f, ""));
        pt.updatedAt = now();
        patients.put(pt.id, pt);
        return ok(new JSONObject().put("patient", patientJson(pt, u)));
    }

    private Reply getPatient(int id, Map<String, String> p) throws Exception {
        User u = auth(p);
        return ok(new JSONObject().put("patient", patientJson(visiblePatient(id, u), u)));
    }

    private Reply updatePatient(int id, Map<String, String> p) {
        Patient pt = ownedPatient(id, auth(p));
        for (String f : PATIENT_FIELDS) if (p.containsKey(f)) pt.fields.put(f, p.get(f));
        pt.updatedAt = now();
        return ok("{}");
    }

    private Reply deletePatient(int id, Map<String, String> p) throws Exception {
        Patient pt = ownedPatient(id, auth(p));
        Set<Integer> affected = new HashSet<>(Set.of(pt.owner.id));
        for (Link l : links.values()) if (l.patient == pt) affected.add(l.user.id);
        links.values().removeIf(l -> l.patient == pt);
        recordings.values().removeIf(r -> r.patient == pt);
        notes.values().removeIf(n -> n.recording.patient == pt);
        patients.remove(pt.id);
        removals.add(new Removal(pt.id, affected, now()));
        return ok(new JSONObject().put("patient", new JSONObject().put("deleted_id", pt.id)));
    }

    private Reply share(int id, Map<String, String> p) throws Exception {
        User u = auth(p);
        Patient pt = ownedPatient(id, u);
        User other = userByEmail(p.getOrDefault("email", ""));
        if (other == null) throw new HttpError(422, "No user with that email");
        if (other == u) throw new HttpError(422, "You cannot share a patient with yourself");
        if (linkOf(pt, other) != null) throw new HttpError(422, "Patient is already shared with that user");
        Link l = new Link();
        l.id = ++linkIds;
        l.user = other;
        l.patient = pt;
        l.createdAt = now();
        links.put(l.id, l);
        pt.updatedAt = l.createdAt;
        return ok(new JSONObject().put("accessible_patient", linkJson(l)));
    }

    private Reply unshare(int linkId, Map<String, String> p) throws Exception {
        User u = auth(p);
        Link l = links.get(linkId);
        if (l == null) throw new HttpError(404, "Share not found");
        if (l.user != u && l.patient.owner != u) throw new HttpError(403, "You may not remove this share");
        links.remove(linkId);
        removals.add(new Removal(l.patient.id, Set.of(l.user.id), now()));
        return ok(new JSONObject().put("accessible_patient", linkJson(l)));
    }

    private Reply search(int userId, Map<String, String> p) throws Exception {
        User u = auth(p);
        if (u.id != userId) throw new HttpError(403, "You may only search your own patients");
        String text = p.getOrDefault("search", "").trim().toLowerCase();
        String since = p.getOrDefault("retrieve_after_date_time", "null");
        Instant after = since.isEmpty() || since.equals("null") ? null : Instant.parse(since);
        List<Patient> found = new ArrayList<>();
        for (Patient pt : patients.values()) {
            Link l = linkOf(pt, u);
            if (pt.owner != u && l == null) continue;
            String first = pt.fields.get("first_name").toLowerCase(), last = pt.fields.get("last_name").toLowerCase();
            if (!text.isEmpty() && !(first.contains(text) || last.contains(text)
                    || pt.fields.get("identifier").toLowerCase().contains(text) || (first + " " + last).contains(text))) {
                continue;
            }
            if (after != null && !pt.updatedAt.isAfter(after) && (l == null || !l.createdAt.isAfter(after))) continue;
            found.add(pt);
        }
        Comparator<Patient> order = Comparator.comparing((Patient x) -> x.fields.get("last_name"), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(x -> x.fields.get("first_name"), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(x -> x.fields.get("identifier"), String.CASE_INSENSITIVE_ORDER);
        found.sort(order);
        int from = Math.max(1, Integer.parseInt(p.getOrDefault("from_record", "1")));
        long size = p.containsKey("pagination") ? Long.parseLong(p.get("pagination")) : Long.MAX_VALUE;
        JSONArray page = new JSONArray();
        for (Patient pt : found.stream().skip(from - 1).limit(size).toList()) page.put(patientJson(pt, u));
        JSONArray gone = new JSONArray();
        Set<Integer> listed = new HashSet<>();
        if (after != null) {
            for (Removal r : removals) {
                Patient still = patients.get(r.patientId());
                if (r.at().isAfter(after) && r.userIds().contains(u.id) && (still == null || !canSee(still, u))
                        && listed.add(r.patientId())) {
                    gone.put(r.patientId());
                }
            }
        }
        return ok(new JSONObject().put("patients", page)
                .put("deleted_record_ids", new JSONObject().put("patients", gone)));
    }

    // ---- recordings and notes ----

    private JSONObject recordingJson(Recording r) throws Exception {
        return new JSONObject().put("id", r.id).put("user_id", r.creator.id).put("patient_id", r.patient.id)
                .put("created_at", TIME.format(r.createdAt)).put("amazon_file_name", r.fileName)
                .put("position", r.position).put("stance", r.stance).put("kind", r.kind);
    }

    private Recording visibleRecording(int id, User u) {
        Recording r = recordings.get(id);
        if (r == null) throw new HttpError(404, "Recording not found");
        visiblePatient(r.patient.id, u);
        return r;
    }

    private Reply listRecordings(int patientId, Map<String, String> p) throws Exception {
        Patient pt = visiblePatient(patientId, auth(p));
        JSONArray list = new JSONArray();
        for (Recording r : recordings.values()) if (r.patient == pt) list.put(recordingJson(r));
        return ok(new JSONObject().put("recordings", list));
    }

    private Reply addRecording(int patientId, Map<String, String> p) throws Exception {
        User u = auth(p);
        Recording r = new Recording();
        r.patient = visiblePatient(patientId, u);
        r.id = ++recordingIds;
        r.creator = u;
        r.createdAt = now();
        r.fileName = p.getOrDefault("amazon_file_name", "");
        r.position = p.getOrDefault("position", "");
        r.stance = p.getOrDefault("stance", "");
        r.kind = p.getOrDefault("kind", "");
        recordings.put(r.id, r);
        return ok(new JSONObject().put("recording", recordingJson(r)));
    }

    private Reply deleteRecording(int id, Map<String, String> p) {
        User u = auth(p);
        Recording r = visibleRecording(id, u);
        if (r.creator != u && r.patient.owner != u) throw new HttpError(403, "You may not delete this recording");
        recordings.remove(id);
        notes.values().removeIf(n -> n.recording == r);
        return ok("{}");
    }

    private JSONObject noteJson(Note n) throws Exception {
        return new JSONObject().put("id", n.id).put("content", n.content)
                .put("updated_at", TIME.format(n.updatedAt)).put("created_at", TIME.format(n.createdAt))
                .put("user", new JSONObject().put("id", n.author.id).put("first_name", n.author.firstName)
                        .put("last_name", n.author.lastName));
    }

    private Note authoredNote(int id, User u) {
        Note n = notes.get(id);
        if (n == null) throw new HttpError(404, "Note not found");
        if (n.author != u) throw new HttpError(403, "Only the note's author may do this");
        return n;
    }

    private Reply listNotes(int recordingId, Map<String, String> p) throws Exception {
        Recording r = visibleRecording(recordingId, auth(p));
        JSONArray list = new JSONArray();
        for (Note n : notes.values()) if (n.recording == r) list.put(noteJson(n));
        return ok(new JSONObject().put("notes", list));
    }

    private Reply addNote(int recordingId, Map<String, String> p) throws Exception {
        User u = auth(p);
        Note n = new Note();
        n.recording = visibleRecording(recordingId, u);
        n.id = ++noteIds;
        n.author = u;
        n.content = p.getOrDefault("content", "");
        n.createdAt = n.updatedAt = now();
        notes.put(n.id, n);
        return ok(new JSONObject().put("note", noteJson(n)));
    }

    private Reply updateNote(int id, Map<String, String> p) throws Exception {
        Note n = authoredNote(id, auth(p));
        n.content = p.getOrDefault("content", "");
        n.updatedAt = now();
        return ok(new JSONObject().put("note", noteJson(n)));
    }

    private Reply deleteNote(int id, Map<String, String> p) {
        notes.remove(authoredNote(id, auth(p)).id);
        return ok("{}");
    }

    // ---- S3 ----

    private void s3Request(HttpExchange ex, String method) throws Exception {
        // Objects are stored under the whole decoded path, with the bucket as its first segment,
        // so no bucket has to exist first. Real S3 answers NoSuchBucket to a PUT or GET on a
        // bucket that does not exist.
        String key = ex.getRequestURI().getPath().substring(1); // "bucket/key...", percent-decoded
        if (method.equals("PUT")) {
            byte[] body = ex.getRequestBody().readAllBytes();
            String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
            String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
            if ((sha != null && sha.startsWith("STREAMING-")) || (encoding != null && encoding.contains("aws-chunked"))) {
                body = unchunk(body);
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            String etag = "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(body)) + "\"";
            // Only the body, content type, ETag and time are kept. Any x-amz-meta-* headers,
            // Cache-Control or Content-Disposition sent with the PUT are dropped, whereas S3
            // stores them and returns them on GET.
            objects.put(key, new StoredObject(body, type != null ? type : "application/octet-stream", etag, Instant.now()));
            ex.getResponseHeaders().set("ETag", etag);
            send(ex, 200, "application/xml", new byte[0]);
        } else if (method.equals("GET")) {
            // Query parameters are ignored, so a bucket listing such as GET /bucket?list-type=2
            // looks up a key named after the bucket and gets NoSuchKey here, where S3 would return
            // the listing.
            StoredObject o = objects.get(key);
            if (o == null) {
                send(ex, 404, "application/xml", NO_SUCH_KEY.getBytes(StandardCharsets.UTF_8));
                return;
            }
            ex.getResponseHeaders().set("ETag", o.etag());
            ex.getResponseHeaders().set("Last-Modified",
                    DateTimeFormatter.RFC_1123_DATE_TIME.format(o.modified().atZone(ZoneOffset.UTC)));
            // The whole object is sent with status 200. A Range or If-None-Match header is ignored
            // here, unlike S3, which answers a valid range with 206 and just those bytes, and a
            // matching ETag with 304.
            send(ex, 200, o.contentType(), o.data());
        } else {
            // HEAD, DELETE and POST, including multipart upload calls, get 405 here, while S3
            // supports all of them.
            send(ex, 405, "application/xml", new byte[0]);
        }
    }

    /** Decodes an aws-chunked body: "<hex size>;chunk-signature=...\r\n<bytes>\r\n" ... up to a size-0 chunk. */
    private static byte[] unchunk(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < in.length) {
            int eol = pos;
            while (eol + 1 < in.length && !(in[eol] == '\r' && in[eol + 1] == '\n')) eol++;
            String header = new String(in, pos, eol - pos, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";", 2)[0].trim(), 16);
            pos = eol + 2;
            if (size == 0) break;
            out.write(in, pos, size);
            pos += size + 2;
        }
        return out.toByteArray();
    }
}
