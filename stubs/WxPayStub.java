/*
 * Stand-in for the WeChat Pay APIv3 server (not the real one), for running the example here. Over HTTPS on
 * 127.0.0.1:443 it keeps Native orders in memory: prepay, query and close under /v3, and POST /pay/{out_trade_no}
 * for the payer, which posts the encrypted, signed notification to the order's notify_url. Every answer is
 * signed with the platform key. Keys from the folder $WX_KEYS, the APIv3 key from $WX_API_V3_KEY.
 */

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.*;
import com.wechat.pay.java.core.cipher.*;
import com.wechat.pay.java.core.util.*;
import java.io.*;
import java.net.*;
import java.net.http.*;
import java.security.*;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;
import javax.net.ssl.*;

public class WxPayStub {
    private static final Map<String, JsonObject> ORDERS = new ConcurrentHashMap<>();
    private static final List<String> TRANSACTION_FIELDS = List.of("appid", "mchid", "out_trade_no", "trade_state",
            "trade_state_desc", "attach", "amount", "transaction_id", "success_time");
    private static final Pattern ORDER_PATH = Pattern.compile("(?:/pay|/v3/pay/transactions/out-trade-no)/([^/?]+)");
    private static RSASigner signer;

    public static void main(String[] args) throws Exception {
        String keys = System.getenv("WX_KEYS");
        PrivateKey key = PemUtil.loadPrivateKeyFromPath(keys + "/platform_key.pem");
        X509Certificate cert = PemUtil.loadX509FromPath(keys + "/platform_cert.pem");
        signer = new RSASigner(PemUtil.getSerialNumber(cert), key);
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("tls", key, new char[0], new Certificate[]{cert});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("PKIX");
        keyManagers.init(store, new char[0]);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        ServerSocket server = ssl.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getLoopbackAddress());
        while (true) {
            try (Socket socket = server.accept()) {
                serve(new DataInputStream(socket.getInputStream()), socket.getOutputStream());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** One HTTP/1.1 exchange, written by hand: the SDK reads the signature headers in their exact case. */
    @SuppressWarnings("deprecation")
    private static void serve(DataInputStream in, OutputStream out) throws IOException {
        String path = in.readLine().split(" ")[1];
        int length = 0;
        for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
            if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        String request = new String(in.readNBytes(length), UTF_8);
        Matcher matcher = ORDER_PATH.matcher(path);
        JsonObject order = matcher.lookingAt() ? ORDERS.get(matcher.group(1)) : null;
        int status = 200;
        String answer = "";
        if (path.equals("/v3/pay/transactions/native")) {
            order = JsonParser.parseString(request).getAsJsonObject();
            state(order, "NOTPAY", "未支付");
            ORDERS.put(order.get("out_trade_no").getAsString(), order);
            answer = "{\"code_url\":\"weixin://wxpay/bizpayurl?pr=" + NonceUtil.createNonce(12) + "\"}";
        } else if (order == null) {
            status = 404;
            answer = "{\"code\":\"ORDER_NOT_EXIST\",\"message\":\"订单不存在\"}";
        } else if (path.endsWith("/close")) {
            state(order, "CLOSED", "已关闭");
            status = 204;
        } else if (path.startsWith("/pay/")) {
            state(order, "SUCCESS", "支付成功");
            order.addProperty("transaction_id", "4200" + System.currentTimeMillis());
            order.addProperty("success_time", OffsetDateTime.now().withNano(0).toString());
            answer = "{\"notify_status\":" + notifyPaid(order) + "}";
        } else {
            answer = transaction(order);
        }
        byte[] bytes = answer.getBytes(UTF_8);
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + " \r\nConnection: close\r\n"
                + "Content-Type: application/json\r\nContent-Length: " + bytes.length + "\r\n");
        sign(answer).forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
        out.write(head.append("\r\n").toString().getBytes(UTF_8));
        out.write(bytes);
    }

    private static void state(JsonObject order, String tradeState, String description) {
        order.addProperty("trade_state", tradeState);
        order.addProperty("trade_state_desc", description);
    }

    private static String transaction(JsonObject order) {
        JsonObject transaction = new JsonObject();
        TRANSACTION_FIELDS.stream().filter(order::has).forEach(name -> transaction.add(name, order.get(name)));
        return transaction.toString();
    }

    private static int notifyPaid(JsonObject order) {
        String nonce = NonceUtil.createNonce(12);
        JsonObject resource = new JsonObject();
        resource.addProperty("algorithm", "AEAD_AES_256_GCM");
        resource.addProperty("ciphertext", new AeadAesCipher(System.getenv("WX_API_V3_KEY").getBytes(UTF_8))
                .encrypt("transaction".getBytes(UTF_8), nonce.getBytes(UTF_8), transaction(order).getBytes(UTF_8)));
        resource.addProperty("associated_data", "transaction");
        resource.addProperty("nonce", nonce);
        JsonObject notification = new JsonObject();
        notification.addProperty("id", NonceUtil.createNonce(32));
        notification.addProperty("event_type", "TRANSACTION.SUCCESS");
        notification.add("resource", resource);
        String body = notification.toString();
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(order.get("notify_url").getAsString()))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
        sign(body).forEach(request::header);
        return HttpClient.newHttpClient().sendAsync(request.build(), HttpResponse.BodyHandlers.discarding())
                .join().statusCode();
    }

    private static Map<String, String> sign(String body) {
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String nonce = NonceUtil.createNonce(32);
        SignatureResult signature = signer.sign(timestamp + "\n" + nonce + "\n" + body + "\n");
        return Map.of("Wechatpay-Timestamp", timestamp, "Wechatpay-Nonce", nonce,
                "Wechatpay-Signature", signature.getSign(), "Wechatpay-Serial", signature.getCertificateSerialNumber());
    }
}
