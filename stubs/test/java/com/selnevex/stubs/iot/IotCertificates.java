// Stand-in for the IoT cloud's certificate authority: makes, once per JVM, the broker's TLS certificate (named for
// the IoT endpoint and 127.0.0.1) and a device certificate with its private key, which device registration hands
// out and the broker trusts. The JVM's default trust store is pointed at the broker's certificate.
package com.selnevex.stubs.iot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

public class IotCertificates {
    public static final String ENDPOINT = "test.iot.us-east-1.amazonaws.com";
    public static final String PASSWORD = "changeit";
    private static final byte[] SHA256_WITH_RSA = {0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x0b};
    private static final byte[] COMMON_NAME = {0x55, 0x04, 0x03};
    private static final byte[] SUBJECT_ALT_NAME = {0x55, 0x1d, 0x11};
    private static IotCertificates instance;

    public final File serverKeyStore;
    public final String certificateUid = "device-cert-1";
    public final String certificatePem;
    public final String privateKeyPem;

    private IotCertificates() throws Exception {
        File dir = Files.createTempDirectory("iot-certs").toFile();
        dir.deleteOnExit();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair brokerKeys = generator.generateKeyPair();
        KeyPair deviceKeys = generator.generateKeyPair();
        X509Certificate broker = selfSigned(ENDPOINT, brokerKeys, der(0x30,
                der(0x82, ENDPOINT.getBytes(StandardCharsets.US_ASCII)), der(0x87, new byte[]{127, 0, 0, 1})));
        // The device certificate here signs itself, and the broker trusts it only because its key
        // store holds it as a trusted entry. A certificate from AWS IoT's own registration is
        // instead signed by the AWS IoT certificate authority.
        X509Certificate device = selfSigned("device", deviceKeys, null);

        KeyStore server = KeyStore.getInstance("PKCS12");
        server.load(null, null);
        server.setKeyEntry("broker", brokerKeys.getPrivate(), PASSWORD.toCharArray(), new Certificate[]{broker});
        server.setCertificateEntry("device", device);
        serverKeyStore = store(server, new File(dir, "server.p12"));
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("broker", broker);
        File trustFile = store(trust, new File(dir, "trust.p12"));

        certificatePem = pem("CERTIFICATE", device.getEncoded());
        // The AWS SDK reads only PKCS#1 keys: take the RSAPrivateKey out of the PKCS#8 PrivateKeyInfo
        // (SEQUENCE { INTEGER version, SEQUENCE algorithm, OCTET STRING privateKey }).
        ByteBuffer info = ByteBuffer.wrap(deviceKeys.getPrivate().getEncoded());
        derHeader(info);
        for (int i = 0; i < 2; i++) {
            int length = derHeader(info);
            info.position(info.position() + length);
        }
        byte[] pkcs1 = new byte[derHeader(info)];
        info.get(pkcs1);
        privateKeyPem = pem("RSA PRIVATE KEY", pkcs1);
        // The real endpoint's certificate chains to a public CA that the default trust store
        // already holds. Here the JVM's trust store is swapped for one that holds only this
        // self-signed broker certificate. Any other TLS host in this JVM then fails the trust
        // check. These properties take effect only if the default SSLContext has not yet been
        // built when they are set.
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    public static synchronized IotCertificates get() {
        if (instance == null) {
            try {
                instance = new IotCertificates();
            } catch (Exception e) {
                throw new IllegalStateException("cannot make the IoT certificates", e);
            }
        }
        return instance;
    }

    /** An X.509 v3 certificate signed by its own key, for CN=name, with the given subjectAltName (or none). */
    private static X509Certificate selfSigned(String name, KeyPair keys, byte[] altNames) throws Exception {
        byte[] algorithm = der(0x30, der(0x06, SHA256_WITH_RSA), der(0x05));
        byte[] subject = der(0x30, der(0x31, der(0x30, der(0x06, COMMON_NAME), der(0x0c, name.getBytes(StandardCharsets.UTF_8)))));
        long now = System.currentTimeMillis();
        byte[] validity = der(0x30, utcTime(now - 86400000L), utcTime(now + 3650 * 86400000L));
        byte[] extensions = altNames == null ? new byte[0]
                : der(0xa3, der(0x30, der(0x30, der(0x06, SUBJECT_ALT_NAME), der(0x04, altNames))));
        byte[] tbs = der(0x30, der(0xa0, der(0x02, new byte[]{2})), der(0x02, BigInteger.valueOf(now).toByteArray()),
                algorithm, subject, validity, subject, keys.getPublic().getEncoded(), extensions);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(tbs);
        byte[] signed = signature.sign();
        byte[] bits = new byte[signed.length + 1];
        System.arraycopy(signed, 0, bits, 1, signed.length);
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der(0x30, tbs, algorithm, der(0x03, bits))));
    }

    private static byte[] utcTime(long millis) {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyMMddHHmmss'Z'");
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return der(0x17, format.format(new java.util.Date(millis)).getBytes(StandardCharsets.US_ASCII));
    }

    /** A DER element: tag, definite length, then the parts one after another. */
    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            content.write(part, 0, part.length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = content.size();
        if (length < 0x80) {
            out.write(length);
        } else {
            byte[] bytes = BigInteger.valueOf(length).toByteArray();
            int skip = bytes[0] == 0 ? 1 : 0;
            out.write(0x80 + bytes.length - skip);
            out.write(bytes, skip, bytes.length - skip);
        }
        out.write(content.toByteArray(), 0, length);
        return out.toByteArray();
    }

    /** Skips a DER tag and length; gives the length. */
    private static int derHeader(ByteBuffer der) {
        der.get();
        int length = der.get() & 0xff;
        if (length > 0x80) {
            int bytes = length - 0x80;
            length = 0;
            for (int i = 0; i < bytes; i++) {
                length = (length << 8) | (der.get() & 0xff);
            }
        }
        return length;
    }

    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    private static File store(KeyStore keyStore, File file) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, PASSWORD.toCharArray());
        }
        file.deleteOnExit();
        return file;
    }
}
