/*
 * These replace ObterexAccountBridge's native methods under Robolectric, so no native code runs;
 * each callback is only recorded and returns 0.
 */
package standin;

import com.obterex.account.ObterexAccountBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the native game stand-in: a Robolectric shadow of ObterexAccountBridge's native methods,
 * keeping each callback in NativeGame.calls.
 */
@Implements(ObterexAccountBridge.class)
public class NativeGameAccount {
    @Implementation
    protected long onAskPermissionResponse(long pointer, boolean isSuccess) {
        return NativeGame.receive("onAskPermissionResponse", pointer, isSuccess);
    }

    @Implementation
    protected long onGetUserDataResponse(long pointer, String json) {
        return NativeGame.receive("onGetUserDataResponse", pointer, json);
    }

    @Implementation
    protected long onGetFriendsResponse(long pointer, String json) {
        return NativeGame.receive("onGetFriendsResponse", pointer, json);
    }

    @Implementation
    protected long onLoginResponse(long pointer, String json) {
        return NativeGame.receive("onLoginResponse", pointer, json);
    }

    @Implementation
    protected long onShareResponse(long pointer, boolean isSuccess) {
        return NativeGame.receive("onShareResponse", pointer, isSuccess);
    }

    @Implementation
    protected long onPublishOpenGraphResponse(long pointer, boolean isSuccess) {
        return NativeGame.receive("onPublishOpenGraphResponse", pointer, isSuccess);
    }

    @Implementation
    protected long onRequestResponse(long pointer, boolean isSuccess) {
        return NativeGame.receive("onRequestResponse", pointer, isSuccess);
    }
}
