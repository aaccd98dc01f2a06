package standin;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the payment server's purchase verification (billing, not rebuilt): it checks the
 * posted signed_data against its signature with the app's public key, and product_id against the
 * data, answering {"status":1} or {"status":0,"reason":...}.
 */
public final class PaymentService implements StandInServer.Service {
    private final String publicKey;

    private PaymentService(String publicKey) {
        this.publicKey = publicKey;
    }

    /** Serves verification at a path of this machine (https://localhost + path) with a public key. */
    public static void start(String path, String base64PublicKey) throws Exception {
        StandInServer.start();
        StandInServer.serve(path, new PaymentService(base64PublicKey));
    }

    @Override
    public String answer(Map<String, String> form) throws Exception {
        String data = form.get("signed_data");
        String reason = null;
        if (data == null || form.get("signature") == null) {
            reason = "missing purchase data";
        } else if (!verify(data, form.get("signature"))) {
            reason = "signature does not match";
        } else if (!new JSONObject(data).optString("productId").equals(form.get("product_id"))) {
            reason = "product does not match";
        }
        JSONObject reply = new JSONObject().put("status", reason == null ? 1 : 0);
        return (reason == null ? reply : reply.put("reason", reason)).toString();
    }

    private boolean verify(String data, String signature) {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
            sig.update(data.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }
}
