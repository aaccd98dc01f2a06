package standin;

import com.obterex.account.ObterexVKServiceBridge4Cocos2d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native game that receives the JNI bridges' callbacks: a Robolectric shadow of
 * ObterexVKServiceBridge4Cocos2d's native methods (robolectric.properties names it). Each callback
 * is printed and kept as {method, pointer, payload}; NativeGameAccount does the same for
 * ObterexAccountBridge.
 */
@Implements(ObterexVKServiceBridge4Cocos2d.class)
public class NativeGame {
    public static final List<String[]> calls = Collections.synchronizedList(new ArrayList<String[]>());

    static long receive(String method, long pointer, Object payload) {
        System.out.println("native " + method + "(" + pointer + ", " + payload + ")");
        calls.add(new String[] {method, String.valueOf(pointer), String.valueOf(payload)});
        return 0;
    }

    @Implementation
    protected long onGetUserDataResponse(long pointer, String json) {
        return receive("onGetUserDataResponse", pointer, json);
    }

    @Implementation
    protected long onGetFriendsResponse(long pointer, String json) {
        return receive("onGetFriendsResponse", pointer, json);
    }

    @Implementation
    protected long onShareResponse(long pointer, boolean completed) {
        return receive("onShareResponse", pointer, completed);
    }
}
