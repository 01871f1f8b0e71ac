package dev.ua.leavepulse.verified.crypto;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

/**
 * Signs the canonical text of a proof with the environment's Ed25519 key.
 */
public final class ProofSigner {
    private ProofSigner() {
    }

    /**
     * The standard Base64 of the 64-byte signature over the text's UTF-8 bytes.
     */
    public static String sign(String canonical, PrivateKey privateKey) throws Exception {
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(privateKey);
        // The signature covers the UTF-8 bytes of the text, so a verifier must encode the same
        // text as UTF-8 to match.
        signer.update(canonical.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }
}
