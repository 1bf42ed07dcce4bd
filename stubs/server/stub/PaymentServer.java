package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;

/**
 * Stand-in for the payment and insights servers, which can't be had here. JSON over HTTP on
 * 127.0.0.1: server time, month options, charges, refunds and insights events. It holds the
 * private half of the SDK's RSA key to read the card security codes.
 * Run: java -cp ANDROID_ALL_JAR stubs/server/stub/PaymentServer.java [port]
 */
public class PaymentServer {

    private static final String PRIVATE_KEY = "MIIEvAIBADANBgkqhkiG9w0BAQEFAASCBKYwggSiAgEAAoIBAQDlZQdJA1eD/wPRjm0seWWU2IDIZc+rOjvN78TxaUyaA4QXpvJB5cRKrZcIaeUrlssbDY/oLyMd1TeTdN+prNsb8DIO6BxLNsEQVU0nfiaVIe2gRdkTnahZKXNf2AWj5j+RqQAsc9VamSE1ygbCutv9Ety+qkRWwtIW4gpQFAhq+g9vaTnUvRlguCLIvSZxMMeB83EM3XjoHcHnN4UvQhOBF984fKH3MPzGKaB+ZKRdkzyosYqpY0XXr92K8szTlNhw9Erhi1NLB27qA7QMPxXirP6FsFqtMJYggf30Glwh9oND2ZKGjH5y7faK2OUIv9QejCCD3F/Qws/lgRP5RZnlAgMBAAECggEAAaRAchhRBwPLLjO7ukbAIFmQSl7YJpyLEwU1PpkHUE7YIicysqAHUJV/cDL5zd8NYwsszXeQ48TD2g1LEHbJNqD4arzkfvFMXmaN38t6UTTl83CshgRp0QGH7tan661ZJRy1gJvvme9gmnbwp3IY4u3AoKitRoWsZTeG5V3PVZyjCbgc9ptDWomNYT4LCf1FV76Q7yDLfpQ7SPksKu6pMYREatL/lF+s8tUzemg51eOPMevDCD+L5VuDx5zHUY4hXArlZ//3DHV9Fcp4hV9GhZM9TcK7qTeHIw2/M+T1VFN0zHpRLFg2haxzfnh8dKUnFtNrTH05vF4FYF1VTS9SPQKBgQDyjhnMcm7e2iOw+SXUqWTjbocZIIpHEjeOwCku/RXcqPoF0QkeXAN69F1GpPgTL+savS0XANs5E6PSxCyOzFGPMReH5V/xAz9ZhlOsl4Rh7WYCNNygV9TqPKGvuP+foOYfjQZ2KM2Eew9SsKB0ouChWz97E5vSLu59RGFnH0PH3wKBgQDyHC3CJIB3xNtzA8LVT4rBIjXvSc/aS/NfzL4FWqiY/7Ys3jfMAATwWRXes+wpZ9iqqgo1bUO9q85Jepj5nauWqil6/Zq1kBXXjoF2WQCg72dBozqpcIwO6n1eQZEP3OHswa2jX7f0Bp87F+lVCL8jfbMyUNpbow3Gru2j1dimuwKBgHeRy2/4nWUoXd3ZBGgwVTa0fs7JNsFQXqj1W5f5VTSg7Be/82HO9DxBiFXR7yTuQ1S8GyUy297oKqM0585BNJeFGNd6IHCcLDeCu27ihnUL5XSDAJvekGwkFYSdiw3y8F5vU9cdyCpdy7D0tzSoMln4tHOEuBTF4/VGp0mBpRU7AoGAO4wwuPpvWoXhj7VSG1L4Bq6aY2NdKwzZLCvYZMq6gv8J2JlDUfqDPHY8ycyo/jobcUZnQmLAcYsrLqlnrKVaCbGKiESN47AvnxfewbP8UpjvZZZ3HCuhVx3XffJUcnlaW/f69B7byLpEOa2U5yRClsEY7Pwz6Kv+/GoT6uLy6XcCgYBseFbTEyUap5G3QoniF5ouaPpXczcDjdVjxrqIb70ePSeS+RwX16fJdzZYJAug7+3M7H1v0kCGx5Lo/Y1S8X3ofHWkKFgDsJclyhJzath9zf1t/LxRhziroRR9rLn/e6c0lk0JAxAQfcy6Q9DnySM9Kvcib7sY++ZVXUm1ATa8bA==";
    private static final int[] MONTHS = {3, 6, 9, 12};

    /** Charges by id: the request, with its id, amount, tip and whether it was refunded. */
    public final Map<String, JSONObject> transactions = new ConcurrentHashMap<>();
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public PaymentServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        new PaymentServer(port);
        System.out.println("Payment server on http://127.0.0.1:" + port);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        int code = 200;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            switch (exchange.getRequestURI().getPath()) {
                case "/time":
                    answer = new JSONObject().put("time", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));
                    break;
                case "/months":
                    answer = months(request);
                    break;
                case "/payment":
                    answer = payment(request);
                    break;
                case "/refund":
                    answer = refund(request);
                    break;
                case "/events":
                    System.out.println("event: " + request);
                    events.add(request);
                    answer = new JSONObject();
                    break;
                default:
                    throw new Decline("NOT_FOUND", "No such service");
            }
        } catch (Decline decline) {
            code = 400;
            answer = new JSONObject(Map.of("error", decline.code, "message", decline.getMessage()));
        } catch (Exception ex) {
            code = 500;
            answer = new JSONObject(Map.of("error", "SERVER_ERROR", "message", String.valueOf(ex)));
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    /** Each count of months whose total reaches 100 a month, with a commission of 1.25% a month. */
    private JSONObject months(JSONObject request) throws Exception {
        if (!request.optString("bin").matches("[0-9]{6}")) {
            throw new Decline("INVALID_CARD", "The card's BIN is not valid");
        }
        double total = Double.parseDouble(request.getString("total"));
        JSONArray options = new JSONArray();
        for (int months : MONTHS) {
            if (total >= months * 100) {
                options.put(new JSONObject().put("months", months).put("commission", months * 1.25));
            }
        }
        return new JSONObject().put("months", options);
    }

    private JSONObject payment(JSONObject request) throws Exception {
        JSONObject card = request.getJSONObject("card");
        if (!luhn(text(card, "number"))) {
            throw new Decline("INVALID_CARD", "The card number is not valid");
        }
        // A swiped card's expiry is the YYMM after '=' in its track 2.
        String track = text(card, "msr2");
        String yymm = card.isNull("year") ? track.substring(track.indexOf('=') + 1)
                : text(card, "year") + text(card, "month");
        Calendar expiry = Calendar.getInstance();
        expiry.clear();
        expiry.set(2000 + Integer.parseInt(yymm.substring(0, 2)), Integer.parseInt(yymm.substring(2, 4)), 1);
        if (!expiry.getTime().after(new Date())) {
            throw new Decline("EXPIRED_CARD", "The card has expired");
        }
        String cvv = text(card, "cvv");
        if (!cvv.isEmpty()) {
            try {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
                        .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY))));
                cipher.doFinal(Base64.getDecoder().decode(cvv));
            } catch (Exception ex) {
                throw new Decline("INVALID_CVV", "The security code can't be read");
            }
        }
        double total = Double.parseDouble(request.getString("total"));
        double tip = Double.parseDouble(request.getString("tip"));
        String id = "TX" + (transactions.size() + 1);
        request.put("id", id).put("amount", total - tip).put("tip", tip).put("refunded", false);
        transactions.put(id, request);
        return new JSONObject().put("transaction", new JSONObject().put("id", id).put("amount", total - tip).put("tip", tip));
    }

    private JSONObject refund(JSONObject request) throws Exception {
        JSONObject transaction = transactions.get(request.optString("transaction"));
        if (transaction == null) {
            throw new Decline("TRANSACTION_NOT_FOUND", "No such transaction");
        }
        transaction.put("refunded", true);
        return new JSONObject().put("refunded", transaction.getString("id"));
    }

    private static String text(JSONObject object, String key) {
        return object.isNull(key) ? "" : object.optString(key);
    }

    private static boolean luhn(String number) {
        if (!number.matches("[0-9]{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (digit * 2 > 9 ? digit * 2 - 9 : digit * 2) : digit;
        }
        return sum % 10 == 0;
    }

    private static class Decline extends Exception {
        final String code;

        Decline(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
