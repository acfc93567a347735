/*
 * Stand-in for AWS IoT as the app's IoT_Service uses it: CreateKeysAndCertificate makes a fresh
 * RSA key and a certificate signed by the stand-in's authority (BouncyCastle), AttachPolicy
 * records a policy for a certificate, and a Moquette broker listens with TLS on port 8883 of the
 * aws_iot_endpoint host, taking only clients whose certificate it made and gave a policy.
 */
package cloud;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContextBuilder;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class Iot {
    private final String region;
    private final X509Certificate ca;
    private final KeyPair caKeys;
    private final Map<String, Set<String>> policies = Collections.synchronizedMap(new HashMap<>());

    Iot(String region, X509Certificate ca, KeyPair caKeys) {
        this.region = region;
        this.ca = ca;
        this.caKeys = caKeys;
    }

    synchronized JsonObject handle(String method, String path, String body) {
        JsonObject out = new JsonObject();
        try {
            // The path is compared without its query, so setAsActive is ignored and every
            // certificate made here can connect at once. AWS IoT leaves a new certificate inactive
            // unless setAsActive=true is sent.
            if (method.equals("POST") && path.equals("/keys-and-certificate")) {
                KeyPair keys = Cloud.rsa();
                X509Certificate certificate = Cloud.certificate(new X500Name("CN=AWS IoT Certificate"), keys.getPublic(),
                        new X500Name(ca.getSubjectX500Principal().getName()), caKeys, false, java.util.List.of());
                String arn = arn(certificate);
                policies.put(arn, new HashSet<>());
                JsonObject pair = new JsonObject();
                pair.addProperty("PublicKey", pem(keys.getPublic()));
                pair.addProperty("PrivateKey", pem(keys.getPrivate()));
                out.addProperty("certificateArn", arn);
                out.addProperty("certificateId", arn.substring(arn.lastIndexOf('/') + 1));
                out.addProperty("certificatePem", pem(certificate));
                out.add("keyPair", pair);
                return out;
            }
            if (method.equals("PUT") && path.startsWith("/target-policies/")) {
                String target = Cloud.string(JsonParser.parseString(body).getAsJsonObject(), "target");
                Set<String> attached = policies.get(target);
                if (attached == null) {
                    throw new Cloud.Fault(404, "ResourceNotFoundException", "The certificate given in the target does not exist.");
                }
                // Any policy name is accepted and only recorded, where AWS IoT answers
                // ResourceNotFoundException for a policy that does not exist.
                attached.add(path.substring("/target-policies/".length()));
                return out;
            }
        } catch (Cloud.Fault f) {
            throw f;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        throw new Cloud.Fault(404, "UnknownOperationException", method + " " + path + " is not served here.");
    }

    /** Moquette on port 8883 of the IoT host, TLS with client certificates this stand-in made. */
    void broker(String host, KeyPair serverKeys, X509Certificate server, X509Certificate ca) throws Exception {
        KeyStore anchors = KeyStore.getInstance("PKCS12");
        anchors.load(null, null);
        anchors.setCertificateEntry("ca", ca);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(anchors);
        X509TrustManager chain = (X509TrustManager) tmf.getTrustManagers()[0];
        X509TrustManager phones = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
                chain.checkClientTrusted(certificates, authType);
                Set<String> attached = policies.get(arn(certificates[0]));
                // A certificate passes with any attached policy, and the policy's statements are
                // never read. Connecting, publishing and subscribing are therefore not limited by
                // topic or client id as AWS IoT would limit them.
                if (attached == null || attached.isEmpty()) {
                    throw new CertificateException("No policy is attached to this certificate.");
                }
            }

            @Override
            public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
                chain.checkServerTrusted(certificates, authType);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return chain.getAcceptedIssuers();
            }
        };
        Properties settings = new Properties();
        settings.setProperty("host", host);
        settings.setProperty("port", "disabled");
        settings.setProperty("ssl_port", "8883");
        settings.setProperty("need_client_auth", "true");
        settings.setProperty("allow_anonymous", "true");
        settings.setProperty("persistence_enabled", "false");
        settings.setProperty("telemetry_enabled", "false");
        new Server().startServer(new MemoryConfig(settings), null, () -> {
            try {
                return SslContextBuilder.forServer(serverKeys.getPrivate(), server, ca)
                        .trustManager(phones).clientAuth(ClientAuth.REQUIRE).build();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, null, null);
    }

    private String arn(X509Certificate certificate) {
        try {
            byte[] id = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
            return "arn:aws:iot:" + region + ":000000000000:cert/" + String.format("%064x", new BigInteger(1, id));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String pem(Object object) throws java.io.IOException {
        StringWriter text = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(text)) {
            writer.writeObject(object);
        }
        return text.toString();
    }
}
