/*
 * Keeps one Ed25519 key pair for the environment, stored as two PEM files in a data directory and
 * held in memory for signing and for publishing the public key. loadOrGenerate must succeed before
 * any getter returns a key: it reads both files when both exist, and otherwise creates a fresh
 * pair and writes it out. rotate always replaces the pair and both files. diagnosticsSnapshot
 * reports memory and disk state side by side.
 */
package dev.ua.leavepulse.verified.crypto;

import dev.ua.theroer.magicutils.logger.LoggerCore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;

public final class EnvironmentKeyStore {
    private static final String ALGORITHM = "Ed25519";
    private static final String PRIVATE_KEY_FILE = "environment_private.pem";
    private static final String PUBLIC_KEY_FILE = "environment_public.pem";

    private final Path dataDir;
    private final LoggerCore logger;
    /**
     * Null until loadOrGenerate or rotate succeeds, and reset to null when loadOrGenerate fails;
     * volatile so a pair stored by one thread is visible to readers on others without locking.
     */
    private volatile KeyPair keyPair;

    public EnvironmentKeyStore(Path dataDir, LoggerCore logger) {
        this.dataDir = dataDir;
        this.logger = logger;
    }

    public boolean hasKeyPair() {
        return keyPair != null;
    }

    public PrivateKey getPrivateKey() {
        // Reading the field once into a local keeps the null check and the dereference on the same
        // pair even if rotate swaps it in between.
        KeyPair kp = this.keyPair;
        return kp != null ? kp.getPrivate() : null;
    }

    public PublicKey getPublicKey() {
        KeyPair kp = this.keyPair;
        return kp != null ? kp.getPublic() : null;
    }

    public String getPublicKeyBase64() {
        PublicKey pub = getPublicKey();
        if (pub == null) return null;
        // Base64 of the X.509 encoding, the same bytes as the public PEM body but without headers
        // or line breaks.
        return Base64.getEncoder().encodeToString(pub.getEncoded());
    }

    /**
     * File existence is checked live on each call, so the flags can disagree with what is loaded,
     * for example after the files are deleted. Algorithm and fingerprint are empty strings, not
     * null, when no pair is loaded.
     */
    public DiagnosticsSnapshot diagnosticsSnapshot() {
        Path privateKeyPath = dataDir.resolve(PRIVATE_KEY_FILE);
        Path publicKeyPath = dataDir.resolve(PUBLIC_KEY_FILE);
        PublicKey publicKey = getPublicKey();
        PrivateKey privateKey = getPrivateKey();
        return new DiagnosticsSnapshot(
                keyPair != null,
                privateKey != null,
                publicKey != null,
                privateKeyPath.toString(),
                Files.exists(privateKeyPath),
                publicKeyPath.toString(),
                Files.exists(publicKeyPath),
                publicKey != null ? publicKey.getAlgorithm() : "",
                publicKey != null ? fingerprint(publicKey.getEncoded()) : ""
        );
    }

    public boolean loadOrGenerate() {
        try {
            Path privPath = dataDir.resolve(PRIVATE_KEY_FILE);
            Path pubPath = dataDir.resolve(PUBLIC_KEY_FILE);

            // Both files are required; if only one exists, the branch below generates a new pair
            // and overwrites it, so a lone key file is replaced rather than reused.
            if (Files.exists(privPath) && Files.exists(pubPath)) {
                this.keyPair = loadKeyPair(privPath, pubPath);
                logger.info("Loaded environment keypair from disk.");
                return true;
            } else {
                this.keyPair = generateKeyPair();
                saveKeyPair(keyPair, privPath, pubPath);
                logger.info("Generated new environment Ed25519 keypair.");
                return true;
            }
        } catch (Exception e) {
            logger.warn("Failed to load or generate environment keypair: " + e.getMessage());
            this.keyPair = null;
            return false;
        }
    }

    public boolean rotate() {
        try {
            Path privPath = dataDir.resolve(PRIVATE_KEY_FILE);
            Path pubPath = dataDir.resolve(PUBLIC_KEY_FILE);
            this.keyPair = generateKeyPair();
            saveKeyPair(keyPair, privPath, pubPath);
            logger.info("Rotated environment Ed25519 keypair.");
            return true;
        } catch (Exception e) {
            logger.warn("Failed to rotate environment keypair: " + e.getMessage());
            return false;
        }
    }

    private static KeyPair generateKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(ALGORITHM);
        return generator.generateKeyPair();
    }

    private static KeyPair loadKeyPair(Path privPath, Path pubPath) throws Exception {
        PrivateKey privateKey = loadPrivateKey(privPath);
        PublicKey publicKey = loadPublicKey(pubPath);
        return new KeyPair(publicKey, privateKey);
    }

    private static PrivateKey loadPrivateKey(Path path) throws Exception {
        String pem = Files.readString(path).trim();
        String base64 = stripPemHeaders(pem);
        byte[] decoded = Base64.getDecoder().decode(base64);
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
        return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(decoded));
    }

    private static PublicKey loadPublicKey(Path path) throws Exception {
        String pem = Files.readString(path).trim();
        String base64 = stripPemHeaders(pem);
        byte[] decoded = Base64.getDecoder().decode(base64);
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
        return keyFactory.generatePublic(new X509EncodedKeySpec(decoded));
    }

    private static void saveKeyPair(KeyPair keyPair, Path privPath, Path pubPath) throws IOException {
        // Creates the data directory if needed; writeString replaces existing content, so both old
        // key files are overwritten in place.
        Files.createDirectories(privPath.getParent());
        String privPem = toPem("PRIVATE KEY", keyPair.getPrivate().getEncoded());
        String pubPem = toPem("PUBLIC KEY", keyPair.getPublic().getEncoded());
        Files.writeString(privPath, privPem);
        Files.writeString(pubPath, pubPem);
    }

    private static String toPem(String label, byte[] encoded) {
        // MIME encoding wraps at 64 characters with a bare newline; a 44-byte Ed25519 public key
        // encodes to 60 characters, so it sits on one line between BEGIN and END.
        String base64 = Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(encoded);
        return "-----BEGIN " + label + "-----\n" + base64 + "\n-----END " + label + "-----\n";
    }

    private static String stripPemHeaders(String pem) {
        // Removes any BEGIN or END line whose label is uppercase letters and spaces, then all
        // whitespace, so bodies wrapped at any width or with CRLF endings still decode.
        return pem
                .replaceAll("-----BEGIN [A-Z ]+-----", "")
                .replaceAll("-----END [A-Z ]+-----", "")
                .replaceAll("\\s+", "");
    }

    private static String fingerprint(byte[] encoded) {
        if (encoded == null || encoded.length == 0) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Lowercase hex of SHA-256, always 64 characters.
            return HexFormat.of().formatHex(digest.digest(encoded));
        } catch (Exception ignored) {
            return "";
        }
    }

    public record DiagnosticsSnapshot(
            boolean keyPairAvailable,
            boolean privateKeyAvailable,
            boolean publicKeyAvailable,
            String privateKeyPath,
            boolean privateKeyFileExists,
            String publicKeyPath,
            boolean publicKeyFileExists,
            String publicKeyAlgorithm,
            String publicKeyFingerprint
    ) {}
}
