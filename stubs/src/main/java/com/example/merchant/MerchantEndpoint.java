// Stand-in for the merchant's 3DS endpoint, for tests and the example.
package com.example.merchant;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.security.spec.ECGenParameterSpec;
import java.util.*;
import java.util.concurrent.*;

public class MerchantEndpoint {

    private static final String DEFAULT_VERSION = "2.1.0";
    private static final BigDecimal CHALLENGE_ABOVE = BigDecimal.valueOf(10000);
    private static final String[] REQUIRED = {
        "purchaseAmount", "sdkTransactionID", "sdkAppID", "sdkEphemeralPublicKey", "deviceData", "sdkMaxTimeout"};

    private final Gson gson = new Gson();
    private final String dsIdentifier;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final KeyPair keyPair;
    private final Set<String> issued = ConcurrentHashMap.newKeySet();
    private final Map<String, String> acsTransIDs = new ConcurrentHashMap<>();

    public MerchantEndpoint(int port, String dsIdentifier) {
        this.dsIdentifier = dsIdentifier;
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
            gen.initialize(new ECGenParameterSpec("secp256r1"));
            keyPair = gen.generateKeyPair();
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/3ds", this::handle);
        server.setExecutor(executor);
    }

    public MerchantEndpoint start() {
        server.start();
        return this;
    }

    public String url() {
        return base() + "/3ds";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = new HashMap<>();
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                             URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String action = form.get("action");
            String data = form.get("data");
            if (action == null || data == null) {
                send(ex, 400, "text/plain", "missing action or data");
                return;
            }
            JsonObject req;
            try {
                JsonElement parsed = JsonParser.parseString(data);
                if (!parsed.isJsonObject()) throw new IllegalArgumentException();
                req = parsed.getAsJsonObject();
            } catch (RuntimeException e) {
                send(ex, 400, "text/plain", "data is not a JSON object");
                return;
            }
            Map<String, Object> reply;
            switch (action) {
                case "INIT" -> reply = init();
                case "CHALLENGE_REQUEST" -> reply = authenticate(req);
                case "APP_FINAL_CHALLENGE_RESPONSE" -> reply = finish(req);
                default -> {
                    send(ex, 400, "text/plain", "unknown action: " + action);
                    return;
                }
            }
            send(ex, 200, "application/json", gson.toJson(reply));
        }
    }

    private Map<String, Object> init() {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("threeDSServerTransID", issue());
        r.put("dsIdentifier", dsIdentifier);
        return r;
    }

    private Map<String, Object> authenticate(JsonObject req) {
        String version = str(req, "messageVersion", DEFAULT_VERSION);
        for (String field : REQUIRED) {
            if (str(req, field, null) == null) {
                return error("201", field, version);
            }
        }
        BigDecimal amount;
        try {
            amount = new BigDecimal(str(req, "purchaseAmount", null));
        } catch (NumberFormatException e) {
            return error("203", "purchaseAmount", version);
        }
        String serverTransID = str(req, "threeDSServerTransID", null);
        if (serverTransID == null) {
            serverTransID = issue();
        } else if (!issued.contains(serverTransID)) {
            return error("301", "threeDSServerTransID", version);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("messageType", "ARes");
        r.put("messageVersion", version);
        r.put("threeDSServerTransID", serverTransID);
        r.put("sdkTransID", str(req, "sdkTransactionID", null));
        // Here the challenge decision rests on the amount alone: above 10000 gives C with ACS
        // fields, anything else Y. A real 3DS server passes the AReq on through the directory
        // server and returns the ACS's decision.
        if (amount.compareTo(CHALLENGE_ABOVE) > 0) {
            String acsTransID = UUID.randomUUID().toString();
            acsTransIDs.put(serverTransID, acsTransID);
            String acsURL = base() + "/acs";
            String acsRef = "STANDIN-ACS-REF";
            Map<String, String> claims = new LinkedHashMap<>();
            claims.put("acsTransID", acsTransID);
            claims.put("acsURL", acsURL);
            claims.put("acsRefNumber", acsRef);
            r.put("transStatus", "C");
            r.put("acsTransID", acsTransID);
            r.put("dsTransID", UUID.randomUUID().toString());
            r.put("acsURL", acsURL);
            r.put("acsReferenceNumber", acsRef);
            r.put("acsSignedContent", sign(gson.toJson(claims)));
        } else {
            r.put("transStatus", "Y");
        }
        return r;
    }

    private Map<String, Object> finish(JsonObject req) {
        String version = str(req, "messageVersion", DEFAULT_VERSION);
        String serverTransID = str(req, "threeDSServerTransID", null);
        if (serverTransID == null || !issued.contains(serverTransID)) {
            return error("301", "threeDSServerTransID", version);
        }
        String acsTransID = str(req, "acsTransID", null);
        if (acsTransID == null || !acsTransID.equals(acsTransIDs.get(serverTransID))) {
            return error("301", "acsTransID", version);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("messageType", "CRes");
        r.put("messageVersion", version);
        // The status and completion indicator are echoed from the request. In the EMV protocol,
        // the ACS sets them from the challenge it ran.
        r.put("transStatus", str(req, "transStatus", null));
        String completion = str(req, "challengeCompletionInd", null);
        if (completion != null) r.put("challengeCompletionInd", completion);
        r.put("acsTransID", acsTransID);
        r.put("threeDSServerTransID", serverTransID);
        r.put("sdkTransID", str(req, "sdkTransID", null));
        return r;
    }

    private String issue() {
        String id = UUID.randomUUID().toString();
        issued.add(id);
        return id;
    }

    /** An EMV error message: 201 missing element, 203 invalid element, 301 unknown transaction ID. */
    private static Map<String, Object> error(String code, String detail, String version) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("messageType", "Erro");
        r.put("errorCode", code);
        r.put("errorComponent", "S");
        r.put("errorDescription", switch (code) {
            case "201" -> "Required data element missing";
            case "203" -> "Format or value of one or more data elements is invalid";
            default -> "Transaction ID not recognised";
        });
        r.put("errorDetail", detail);
        r.put("messageVersion", version);
        return r;
    }

    /** A field as a string (objects and arrays as their JSON); null when absent, JSON null or empty. */
    private static String str(JsonObject o, String key, String fallback) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return fallback;
        String s = e.isJsonPrimitive() ? e.getAsString() : e.toString();
        return s.isEmpty() ? fallback : s;
    }

    /**
     * The JWS header names only alg and typ, and the key is generated in the constructor, so no
     * certificate accompanies the signature. In EMV 3DS, the ACS's signed content carries its
     * certificate chain in the header's x5c field.
     */
    private String sign(String payloadJson) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String input = b64.encodeToString("{\"alg\":\"ES256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
            + "." + b64.encodeToString(payloadJson.getBytes(StandardCharsets.UTF_8));
        try {
            Signature s = Signature.getInstance("SHA256withECDSAinP1363Format");
            s.initSign(keyPair.getPrivate());
            s.update(input.getBytes(StandardCharsets.US_ASCII));
            return input + "." + b64.encodeToString(s.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String ds = args.length > 1 ? args[1] : "A000000003";
        MerchantEndpoint endpoint = new MerchantEndpoint(port, ds).start();
        System.out.println(endpoint.url());
    }
}
