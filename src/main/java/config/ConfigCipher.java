package config;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ConfigCipher {
    // The config hosts, settings that a system property of the same name overrides.
    public static String PRIMARY_HOST = System.getProperty("primary.host", "http://127.0.0.1:8081");
    public static String SECONDARY_HOST = System.getProperty("secondary.host", "http://127.0.0.1:8082");

    /**
     * Both are 16 ASCII bytes, which makes this AES-128. WelcomeActivityTest encrypts with the
     * same two literals, so any change here must be made there too.
     */
    private static final byte[] KEY = "gdfootylab-k3y16".getBytes();
    private static final byte[] IV = "gdfootylab-iv-16".getBytes();

    // Decrypts a base64 AES/CBC/PKCS5Padding config_v2 into its plain bytes.
    public byte[] decrypt(String base64) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return cipher.doFinal(Base64.decode(base64, Base64.DEFAULT));
    }
}
