package com.facebook;

/** Part of the Facebook SDK stand-in: the answer to a login. */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
