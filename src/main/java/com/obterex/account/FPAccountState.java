/*
 * Names the login states a completion handler can receive, each with a fixed integer that is sent
 * to native code as "state".
 */
package com.obterex.account;

public enum FPAccountState {
    LOGGED_IN_EXPRESS(0),
    LOGGED_IN_FACEBOOK(1),
    LOGGED_IN_EMAIL(2),
    LOGOUT(3),
    NO_CHANGE(4),
    NOT_LOGGED_IN(5),
    ERROR(6),
    LOGGED_IN_WECHAT(7),
    LOGGED_IN_VK(8);

    private int state;

    private FPAccountState(int aState)
    {
        this.state = aState;
    }

    public int getIntValue()
    {
        return this.state;
    }
}
