/*
 * Stand-in for the AWS cloud the app reaches through the AWS Android SDK (README, "Stand-ins"): one
 * HTTPS server on this machine answers for the Cognito user pool (UserPool), the Cognito identity
 * pool (Identity), DynamoDB (Dynamo) and the IoT control plane (Iot), and Moquette stands in for
 * the IoT MQTT broker. It runs in its own JVM, started once per test JVM by start(); the SDK finds
 * it through the settings in pom.xml's argLine. It keeps its state in memory, starting from
 * cloud.json, logs to <cloud.dir>/cloud.log and mails its codes to <cloud.dir>/mail.txt.
 */
package cloud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Cloud {
    static final SecureRandom RANDOM = new SecureRandom();
    private static Process process;

    private Cloud() {
    }

    /** A service error, answered as the AWS JSON protocols answer one. */
    static final class Fault extends RuntimeException {
        final String type;
        final int status;

        Fault(String type, String message) {
            this(400, type, message);
        }

        Fault(int status, String type, String message) {
            super(message);
            this.type = type;
            this.status = status;
        }
    }

    /**
     * Starts the stand-in's process once per JVM and waits until it serves. The settings come from
     * the system properties pom.xml gives the test JVM and from the app's strings.xml.
     */
    public static synchronized void start() {
        if (process != null) {
            return;
        }
        try {
            File dir = new File(System.getProperty("cloud.dir", "target/cloud"));
            File regions = new File(System.getProperty("com.amazonaws.regions.RegionUtils.fileOverride"));
            dir.mkdirs();
            Files.deleteIfExists(regions.toPath());
            String strings = Files.readString(Path.of("src/main/res/values/strings.xml"));
            process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"),
                    "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
                    Cloud.class.getName(), dir.getPath(), regions.getPath(),
                    System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword"),
                    setting(strings, "user_pool_id"), setting(strings, "aws_iot_endpoint"), "stubs/cloud/cloud.json")
                    .redirectErrorStream(true).redirectOutput(new File(dir, "cloud.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            for (long end = System.currentTimeMillis() + 60_000; !regions.exists(); Thread.sleep(50)) {
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    throw new IllegalStateException("The cloud stand-in did not start; see " + dir + "/cloud.log");
                }
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String setting(String strings, String name) {
        Matcher m = Pattern.compile("<string name=\"" + name + "\">([^<]*)</string>").matcher(strings);
        if (!m.find()) {
            throw new IllegalStateException("strings.xml has no " + name);
        }
        return m.group(1);
    }

    /** args: dir, regions file, trust store, its password, user pool id, IoT endpoint, seed file. */
    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        String poolId = args[4];
        String region = poolId.substring(0, poolId.indexOf('_'));
        JsonObject seed = JsonParser.parseString(Files.readString(Path.of(args[6]))).getAsJsonObject();

        // A certificate authority of its own: it signs the servers' certificate and the phones'.
        KeyPair caKeys = rsa();
        X509Certificate ca = certificate(new X500Name("CN=Cloud stand-in CA"), caKeys.getPublic(),
                new X500Name("CN=Cloud stand-in CA"), caKeys, true, List.of());
        KeyPair serverKeys = rsa();
        X509Certificate server = certificate(new X500Name("CN=localhost"), serverKeys.getPublic(),
                new X500Name("CN=Cloud stand-in CA"), caKeys, false, List.of("localhost", args[5]));
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("cloud-ca", ca);
        try (OutputStream out = new FileOutputStream(args[2])) {
            trust.store(out, args[3].toCharArray());
        }

        UserPool pool = new UserPool(poolId, new File(dir, "mail.txt"), seed.getAsJsonArray("users"));
        Identity identity = new Identity(region, pool);
        Dynamo dynamo = new Dynamo(seed.getAsJsonObject("tables"));
        Iot iot = new Iot(region, ca, caKeys);
        try {
            iot.broker(args[5], serverKeys, server, ca);
        } catch (RuntimeException e) {
            System.out.println("No MQTT broker: " + e.getMessage() + " (is another stand-in running?)");
        }

        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("server", serverKeys.getPrivate(), new char[0], new X509Certificate[]{server, ca});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, new char[0]);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", exchange -> serve(exchange, pool, identity, dynamo, iot));
        https.start();

        StringBuilder xml = new StringBuilder("<XML><Regions><Region><Name>" + region + "</Name><Domain>amazonaws.com</Domain>");
        // The SDK looks each client up by its service name; AWSIotClient's is "execute-api".
        for (String service : List.of("cognito-idp", "cognito-identity", "dynamodb", "execute-api")) {
            // Every service points at the same localhost port, where AWS gives each service its
            // own regional host name. One HTTPS server therefore answers all four, and serve tells
            // them apart by the X-Amz-Target header, whose absence means IoT.
            xml.append("<Endpoint><ServiceName>").append(service).append("</ServiceName><Http>false</Http><Https>true</Https>")
                    .append("<Hostname>localhost:").append(https.getAddress().getPort()).append("</Hostname></Endpoint>");
        }
        Path ready = Path.of(args[1] + ".tmp");
        Files.writeString(ready, xml.append("</Region></Regions></XML>"));
        Files.move(ready, Path.of(args[1]), StandardCopyOption.ATOMIC_MOVE);
        System.out.println("Cloud stand-in serving on https://localhost:" + https.getAddress().getPort()
                + " and mqtts://" + args[5] + ":8883; codes are mailed to " + new File(dir, "mail.txt"));
        // Ends with the JVM that started it.
        while (System.in.read() != -1) {
        }
        System.exit(0);
    }

    private static void serve(HttpExchange exchange, UserPool pool, Identity identity, Dynamo dynamo, Iot iot) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        String action = target == null ? exchange.getRequestMethod() + " " + exchange.getRequestURI() : target;
        int status = 200;
        JsonObject out;
        try {
            if (target == null) {
                // Only the access key after Credential= and its expiry are checked, not the SigV4
                // signature, region or service in the header. AWS rejects a request whose
                // signature does not match its secret key.
                identity.caller(exchange.getRequestHeaders().getFirst("Authorization"));
                out = iot.handle(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), body);
            } else {
                JsonObject in = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
                String name = target.substring(target.indexOf('.') + 1);
                if (target.startsWith("AWSCognitoIdentityProviderService.")) {
                    out = pool.handle(name, in);
                } else if (target.startsWith("AWSCognitoIdentityService.")) {
                    out = identity.handle(name, in);
                } else {
                    identity.caller(exchange.getRequestHeaders().getFirst("Authorization"));
                    out = dynamo.handle(name, in);
                }
            }
        } catch (Fault f) {
            status = f.status;
            out = new JsonObject();
            out.addProperty("__type", f.type);
            out.addProperty("message", f.getMessage());
            exchange.getResponseHeaders().add("x-amzn-ErrorType", f.type);
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            out = new JsonObject();
            out.addProperty("__type", "InternalErrorException");
            out.addProperty("message", String.valueOf(e));
        }
        System.out.println(action + " -> " + status + (status == 200 ? "" : " " + out));
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", target == null ? "application/json" : "application/x-amz-json-1.1");
        exchange.getResponseHeaders().add("x-amzn-RequestId", java.util.UUID.randomUUID().toString());
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** An X.509 certificate for the key, signed by the issuer's key, valid for a year. */
    static X509Certificate certificate(X500Name subject, PublicKey key, X500Name issuer, KeyPair issuerKeys,
                                       boolean authority, List<String> hosts) throws Exception {
        Instant now = Instant.now();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, RANDOM),
                Date.from(now.minus(1, ChronoUnit.DAYS)), Date.from(now.plus(365, ChronoUnit.DAYS)), subject, key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(authority));
        if (!hosts.isEmpty()) {
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(
                    hosts.stream().map(h -> new GeneralName(GeneralName.dNSName, h)).toArray(GeneralName[]::new)));
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
    }

    static String string(JsonObject in, String name) {
        JsonElement e = in.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return new BigInteger(1, b).toString(16);
    }
}
