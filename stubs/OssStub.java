/*
 * Stand-in, on this machine, for the two servers that AliOSSHelper talks to and that can't be had
 * here: Aliyun's OSS service and the app's own token server that hands out temporary credentials.
 *
 * OSS: PUT /<bucket>/<key> (path style, as the SDK sends it to an IP endpoint) stores the body as
 * <folder>/<bucket>/<key> and answers with ETag and x-oss-request-id, or with OSS's XML error:
 * 403 InvalidAccessKeyId for credentials not issued here, 404 NoSuchBucket for a bucket not served.
 * With x-oss-callback it POSTs the filled callbackBody to callbackUrl and answers with the reply.
 * Token server: POST /token issues fresh credentials valid for one hour; POST /callback answers an
 * upload callback with what it received, as JSON.
 *
 * Start by hand: java stubs/OssStub.java <port> <folder> <bucket>...
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class OssStub {
    private static final Pattern JSON_PAIR = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    /** accessKeyId -> securityToken of every credential issued */
    private final Map<String, String> issued = new ConcurrentHashMap<>();
    private final File folder;
    private final List<String> buckets;
    private final ServerSocket server;

    public static void main(String[] args) throws IOException {
        OssStub stub = new OssStub(Integer.parseInt(args[0]), new File(args[1]), Arrays.copyOfRange(args, 2, args.length));
        System.out.println("OSS and token stand-in on http://127.0.0.1:" + stub.getPort());
    }

    /**
     * Listens on 127.0.0.1:port (0 for a free one) until the process ends.
     */
    public OssStub(int port, File folder, String... buckets) throws IOException {
        this.folder = folder;
        this.buckets = Arrays.asList(buckets);
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
            new DataInputStream(in).readFully(body);
            String path = URI.create(requestLine[1]).getPath();
            OutputStream out = s.getOutputStream();
            if (path.equals("/token")) {
                reply(out, 200, "application/json", token());
            } else if (path.equals("/callback")) {
                reply(out, 200, "application/json", "{\"received\":\"" + escape(new String(body, UTF_8)) + "\"}");
            } else {
                oss(out, requestLine[0], path, headers, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String token() {
        String id = "STS." + random();
        String token = random();
        issued.put(id, token);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "{\"data\":{\"accessKeyId\":\"" + id + "\",\"accessKeySecret\":\"" + random() + "\",\"securityToken\":\"" + token
                + "\",\"expiration\":\"" + iso.format(new Date(System.currentTimeMillis() + 3600 * 1000)) + "\"}}";
    }

    private void oss(OutputStream out, String method, String path, Map<String, String> headers, byte[] body) throws Exception {
        String requestId = random().toUpperCase(Locale.ROOT);
        // Reads the bucket only from the first path segment, unlike OSS, which also takes it from
        // the host name in virtual-hosted style.
        String[] bucketAndKey = path.substring(1).split("/", 2);
        String authorization = headers.getOrDefault("authorization", "");
        String keyId = authorization.startsWith("OSS ") ? authorization.substring(4, authorization.lastIndexOf(':')) : "";
        // Only the security token issued for the Authorization header's key id is checked here.
        // The signature after the colon is never verified and expiry is never enforced, unlike
        // OSS, which rejects requests with a bad signature or an expired token.
        if (!headers.getOrDefault("x-oss-security-token", "").equals(issued.get(keyId))) {
            error(out, 403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist in our records.", requestId);
        } else if (!buckets.contains(bucketAndKey[0])) {
            error(out, 404, "NoSuchBucket", "The specified bucket does not exist.", requestId);
        } else if (!method.equals("PUT") || bucketAndKey.length < 2) {
            error(out, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.", requestId);
        } else {
            File file = new File(folder, path);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), body);
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(body)) md5.append(String.format("%02x", b));
            String callbackReply = headers.containsKey("x-oss-callback") ? callback(bucketAndKey, body.length, headers) : "";
            reply(out, 200, "application/json", callbackReply, "ETag: \"" + md5.toString().toUpperCase(Locale.ROOT) + "\"", "x-oss-request-id: " + requestId);
        }
    }

    /**
     * Fills the callback body's variables, POSTs it to callbackUrl and returns the reply's body.
     */
    private String callback(String[] bucketAndKey, int size, Map<String, String> headers) throws IOException {
        Map<String, String> param = parse(headers.get("x-oss-callback"));
        Map<String, String> vars = parse(headers.getOrDefault("x-oss-callback-var", ""));
        String body = param.get("callbackBody").replace("${bucket}", bucketAndKey[0]).replace("${object}", bucketAndKey[1])
                .replace("${size}", String.valueOf(size));
        for (Map.Entry<String, String> var : vars.entrySet()) body = body.replace("${" + var.getKey() + "}", var.getValue());
        // Sends the callback without the signed Authorization header and public-key URL that OSS
        // adds to its callback requests, and passes back whatever reply it gets.
        HttpURLConnection connection = (HttpURLConnection) new URL(param.get("callbackUrl")).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", param.getOrDefault("callbackBodyType", "application/x-www-form-urlencoded"));
        connection.getOutputStream().write(body.getBytes(UTF_8));
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        InputStream in = connection.getInputStream();
        for (int b = in.read(); b != -1; b = in.read()) reply.write(b);
        return new String(reply.toByteArray(), UTF_8);
    }

    private static Map<String, String> parse(String base64Json) {
        Map<String, String> map = new HashMap<>();
        Matcher m = JSON_PAIR.matcher(new String(Base64.getMimeDecoder().decode(base64Json), UTF_8));
        while (m.find()) map.put(m.group(1).replaceAll("\\\\(.)", "$1"), m.group(2).replaceAll("\\\\(.)", "$1"));
        return map;
    }

    private static void error(OutputStream out, int code, String errorCode, String message, String requestId) throws IOException {
        reply(out, code, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + errorCode + "</Code><Message>"
                + message + "</Message><RequestId>" + requestId + "</RequestId><HostId>127.0.0.1</HostId></Error>", "x-oss-request-id: " + requestId);
    }

    /**
     * Writes the response by hand: the SDK reads ETag and x-oss-request-id in exactly this case.
     */
    private static void reply(OutputStream out, int code, String type, String body, String... headers) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        StringBuilder head = new StringBuilder("HTTP/1.1 " + code + (code == 200 ? " OK" : code == 403 ? " Forbidden" : code == 404 ? " Not Found" : " Method Not Allowed") + "\r\n");
        for (String header : headers) head.append(header).append("\r\n");
        head.append("Content-Type: ").append(type).append("\r\nContent-Length: ").append(bytes.length).append("\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes(ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n' && b != -1; b = in.read()) if (b != '\r') line.write(b);
        return new String(line.toByteArray(), ISO_8859_1);
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
