/*
 * Holds an X.509 certificate with its private key and moves the pair between PEM files, fresh
 * self-signed generation and a Jetty SslContextFactory. Files in a folder share one stem:
 * <name>.crt for the certificate and <name>.key for the key. exists checks for both files before
 * read(folder, name) opens them, and write creates the folder and writes both. selfSigned produces
 * a 2048-bit RSA key with a SHA256withRSA certificate, optionally carrying subject alternative
 * names. configure wraps the pair in an in-memory PKCS12 key store for TLS.
 */
package oracle.dbtools.standalone;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * A TLS certificate and its private key, read from and written to PEM files
 * ({@code <name>.crt} and {@code <name>.key}), or generated self-signed.
 */
class PEMCertificate {
    private static final String CERTIFICATE = ".crt";
    private static final String KEY = ".key";

    private final X509Certificate certificate;
    private final PrivateKey key;

    PEMCertificate(X509Certificate certificate, PrivateKey key) {
        this.certificate = certificate;
        this.key = key;
    }

    static PEMCertificate read(Resource certificate, Resource key) throws IOException {
        // Both streams are closed on exit, even when parsing fails.
        try (InputStream cert = certificate.newInputStream(); InputStream pk = key.newInputStream()) {
            return new PEMCertificate(readCertificate(cert), readKey(pk));
        }
    }

    static boolean exists(Resource folder, String name) {
        // Returns false for a null folder, and true only when both the .crt and the .key file
        // exist.
        return folder != null && folder.resolve(name + CERTIFICATE).exists() && folder.resolve(name + KEY).exists();
    }

    static PEMCertificate read(Resource folder, String name) throws IOException {
        return read(folder.resolve(name + CERTIFICATE), folder.resolve(name + KEY));
    }

    static PEMCertificate selfSigned(String host, Duration validity) throws StandaloneException {
        return selfSigned(host, validity, null);
    }

    /**
     * Every generation failure is rethrown as a StandaloneException carrying the underlying
     * message.
     */
    static PEMCertificate selfSigned(String host, Duration validity, GeneralNames alternativeNames) throws StandaloneException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048, new SecureRandom());
            KeyPair pair = generator.generateKeyPair();
            // Issuer and subject are the same name, which makes the certificate self-signed. Host
            // "myhost" gives "CN=myhost".
            X500Name subject = new X500Name("CN=" + host);
            Instant now = Instant.now();
            // The serial is a random non-negative 64-bit number. Validity starts five minutes in
            // the past, so a client whose clock runs slightly behind still sees the certificate as
            // valid. It ends at now plus validity, so 365 days issued at noon expires at noon 365
            // days later.
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject,
                    new BigInteger(64, new SecureRandom()), Date.from(now.minus(Duration.ofMinutes(5))),
                    Date.from(now.plus(validity)), subject, pair.getPublic());
            if (alternativeNames != null) {
                // The alternative names extension is marked non-critical.
                builder.addExtension(Extension.subjectAlternativeName, false, alternativeNames);
            }
            X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
            return new PEMCertificate(certificate, pair.getPrivate());
        } catch (GeneralSecurityException | OperatorCreationException | IOException e) {
            throw new StandaloneException(StandaloneMessages.ERR_GENERATING_SELF_SIGNED_CERTIFICATE, e, e.getMessage());
        }
    }

    X509Certificate certificate() {
        return certificate;
    }

    PrivateKey key() {
        return key;
    }

    /**
     * Checks against the current time and throws the expired or not-yet-valid subtype of
     * CertificateException.
     */
    void checkValidity() throws CertificateException {
        certificate.checkValidity();
    }

    void write(Resource folder, String name) throws IOException {
        // The folder resource must map to a file-system path. createDirectories does nothing if
        // the folder already exists.
        Path path = folder.getPath();
        Files.createDirectories(path);
        // Files.newOutputStream truncates an existing file, so earlier .crt and .key files are
        // overwritten.
        write(path.resolve(name + CERTIFICATE), certificate);
        write(path.resolve(name + KEY), key);
    }

    void configure(SslContextFactory sslContextFactory) {
        try {
            // A new random password of up to 16 hex digits is made on each call. It guards only
            // this in-memory store and is handed straight to the factory.
            char[] password = Long.toHexString(new SecureRandom().nextLong()).toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // Loading with null initialises an empty store, which setKeyEntry requires.
            keyStore.load(null, null);
            // A single entry under alias "server", whose chain is just this certificate.
            keyStore.setKeyEntry("server", key, password, new Certificate[] { certificate });
            sslContextFactory.setKeyStore(keyStore);
            // The store and the key entry share the one password they were created with.
            sslContextFactory.setKeyStorePassword(new String(password));
            sslContextFactory.setKeyManagerPassword(new String(password));
        } catch (GeneralSecurityException | IOException e) {
            // Rethrown unchecked because configure declares no checked exceptions.
            throw new IllegalStateException(StandaloneMessages.format(StandaloneMessages.ERR_CREATING_INMEM_JKS, e.getMessage()), e);
        }
    }

    private static void write(Path file, Object pem) throws IOException {
        // The resources close in reverse order, so the PEM writer flushes before the file stream
        // closes.
        try (OutputStream out = Files.newOutputStream(file);
                Writer writer = new OutputStreamWriter(out, StandardCharsets.US_ASCII);
                JcaPEMWriter pemWriter = new JcaPEMWriter(writer)) {
            pemWriter.writeObject(pem);
        }
    }

    private static X509Certificate readCertificate(InputStream in) throws IOException {
        try {
            // The standard X.509 factory reads the first certificate in the stream, in PEM or DER
            // form.
            return (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (CertificateException e) {
            throw new StandaloneException(StandaloneMessages.ERR_READING_CERTIFICATE, e, e.getMessage());
        }
    }

    private static PrivateKey readKey(InputStream in) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.US_ASCII); PEMParser parser = new PEMParser(reader)) {
            // Only the first PEM object is read. A PEMKeyPair (traditional key-pair form) and an
            // unencrypted PrivateKeyInfo are accepted. Anything else, including an empty file
            // where readObject yields null and the message shows "null", raises
            // ERR_READING_PRIVATE_KEY.
            Object pem = parser.readObject();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            if (pem instanceof PEMKeyPair) {
                return converter.getKeyPair((PEMKeyPair) pem).getPrivate();
            }
            if (pem instanceof PrivateKeyInfo) {
                return converter.getPrivateKey((PrivateKeyInfo) pem);
            }
            throw new StandaloneException(StandaloneMessages.ERR_READING_PRIVATE_KEY, null, String.valueOf(pem));
        }
    }
}
