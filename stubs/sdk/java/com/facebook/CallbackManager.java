package com.facebook;

import android.content.Intent;

/**
 * Part of the Facebook SDK stand-in: where the app hands activity results. The stand-in's login
 * screen answers directly, so no result is its.
 */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
