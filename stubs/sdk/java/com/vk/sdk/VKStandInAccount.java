package com.vk.sdk;

import com.vk.sdk.api.model.VKApiUserFull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Part of the VK SDK stand-in (a sign-in service, not rebuilt): the VK account signed in on this
 * device, as its caller (a test or the example) signs it in. Sign-in, the API calls and the share
 * dialog answer from it; it keeps what they posted and sent.
 */
public final class VKStandInAccount {
    private static VKStandInAccount signedIn;

    public final int id;
    public final String firstName;
    public final String lastName;
    /** 0 unknown, 1 female, 2 male. */
    public final int sex;
    public final String photo50;
    public final String email;
    public final List<VKStandInAccount> friends = Collections.synchronizedList(new ArrayList<VKStandInAccount>());
    public final List<String> wall = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public VKStandInAccount(int id, String firstName, String lastName, int sex, String photo50, String email) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.sex = sex;
        this.photo50 = photo50;
        this.email = email;
    }

    public static synchronized void signIn(VKStandInAccount account) {
        signedIn = account;
    }

    public static synchronized void signOut() {
        signedIn = null;
        VKSdk.logout();
    }

    static synchronized VKStandInAccount signedIn() {
        return signedIn;
    }

    public VKApiUserFull toUser() {
        VKApiUserFull user = new VKApiUserFull();
        user.id = id;
        user.first_name = firstName;
        user.last_name = lastName;
        user.sex = sex;
        user.photo_50 = photo50;
        return user;
    }
}
