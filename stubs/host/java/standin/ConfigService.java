package standin;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Stand-in for the config server: it keeps the config sets that its caller registers by game id,
 * domain and level, and answers a request (form field "data", Base64 of its JSON) with the
 * matching set, or status 0 for an unknown one; the answer is Base64 of its JSON.
 */
public final class ConfigService implements StandInServer.Service {
    private static final ConfigService INSTANCE = new ConfigService();
    private final Map<String, String> sets = new ConcurrentHashMap<>();

    /** Starts the server with this service at the path of the code's CONFIG_URL. */
    public static ConfigService start() throws Exception {
        StandInServer.start();
        StandInServer.serve(StandInServer.pathOf("com.obterex.account.FPAConfigHelper", "CONFIG_URL"), INSTANCE);
        return INSTANCE;
    }

    public void register(String gameId, String domain, String level, JSONObject configSet) {
        sets.put(gameId + "/" + domain + "/" + level, configSet.toString());
    }

    @Override
    public String answer(Map<String, String> form) throws Exception {
        JSONObject request = new JSONObject(new String(Base64.getMimeDecoder().decode(form.get("data")), StandardCharsets.UTF_8));
        String set = sets.get(request.getString("game_id") + "/" + request.getString("domain") + "/" + request.getString("level"));
        JSONObject reply = new JSONObject();
        reply.put("status", set == null ? 0 : 1);
        if (set != null) {
            reply.put("config_set", new JSONObject(set));
        }
        return Base64.getEncoder().encodeToString(reply.toString().getBytes(StandardCharsets.UTF_8));
    }
}
