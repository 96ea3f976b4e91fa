/*
 * Stand-in for the OCI SDK's authentication details read from an OCI configuration file (the
 * INI-style file, ~/.oci/config by default, whose profiles name user, tenancy, fingerprint,
 * key_file and region). Keys must be unencrypted PKCS#8 PEM ("BEGIN PRIVATE KEY").
 */
package com.oracle.bmc.auth;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * The API signing key and region of a profile of an OCI configuration file.
 */
public class ConfigFileAuthenticationDetailsProvider implements AbstractAuthenticationDetailsProvider {
    private final String keyId;
    private final PrivateKey privateKey;
    private final String region;

    /**
     * A profile of {@code ~/.oci/config}
     * @param profile the profile, {@code DEFAULT} when null
     * @throws IOException if the file, the profile or its key cannot be read
     */
    public ConfigFileAuthenticationDetailsProvider(final String profile) throws IOException {
        this(home().resolve(".oci").resolve("config").toString(), profile);
    }

    /**
     * A profile of a configuration file
     * @param configFile the file
     * @param profile the profile, {@code DEFAULT} when null
     * @throws IOException if the file, the profile or its key cannot be read
     */
    public ConfigFileAuthenticationDetailsProvider(final String configFile, final String profile) throws IOException {
        final String name = profile == null ? "DEFAULT" : profile;
        final Map<String, String> entries = profile(Paths.get(configFile), name);
        for (final String required : new String[] {"user", "tenancy", "fingerprint", "key_file"}) {
            if (entries.get(required) == null) {
                throw new IOException("The profile " + name + " of " + configFile + " has no " + required);
            }
        }
        this.keyId = entries.get("tenancy") + '/' + entries.get("user") + '/' + entries.get("fingerprint");
        this.privateKey = privateKey(path(entries.get("key_file")));
        this.region = entries.get("region");
    }

    @Override
    public String getKeyId() {
        return keyId;
    }

    @Override
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * @return the profile's region, or null
     */
    public String getRegion() {
        return region;
    }

    private static Map<String, String> profile(final Path file, final String profile) throws IOException {
        final Map<String, String> entries = new HashMap<>();
        String section = null;
        boolean found = false;
        for (final String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            final String line = raw.strip();
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).strip();
                found |= section.equals(profile);
            } else if (profile.equals(section) && line.indexOf('=') > 0 && !line.startsWith("#")) {
                entries.put(line.substring(0, line.indexOf('=')).strip(), line.substring(line.indexOf('=') + 1).strip());
            }
        }
        if (!found) {
            throw new IOException("No profile " + profile + " in " + file);
        }
        return entries;
    }

    private static Path home() {
        return Paths.get(System.getProperty("user.home"));
    }

    private static Path path(final String file) {
        return file.startsWith("~/") ? home().resolve(file.substring(2)) : Paths.get(file);
    }

    private static PrivateKey privateKey(final Path file) throws IOException {
        final String pem = Files.readString(file, StandardCharsets.US_ASCII);
        final int begin = pem.indexOf("-----BEGIN PRIVATE KEY-----");
        final int end = pem.indexOf("-----END PRIVATE KEY-----");
        if (begin < 0 || end < begin) {
            throw new IOException("Not an unencrypted PKCS#8 PEM private key: " + file);
        }
        final String body = pem.substring(begin + "-----BEGIN PRIVATE KEY-----".length(), end).replaceAll("\\s", "");
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(body)));
        } catch (final GeneralSecurityException | IllegalArgumentException e) {
            throw new IOException("Cannot read the private key " + file, e);
        }
    }
}
