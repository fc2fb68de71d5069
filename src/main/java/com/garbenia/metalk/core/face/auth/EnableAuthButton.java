package com.garbenia.metalk.core.face.auth;

/**
 * Enables the login button of Auth. Auth keeps one in a field and calls Release() when it stops;
 * nothing is held between calls, so Release has nothing to free.
 */
public class EnableAuthButton {
    public void Release() {
    }
}
