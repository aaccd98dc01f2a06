/*
 * Names each window; WindowManager.create maps UserCenter through its default branch.
 */
package com.obterex.account.views;

/**
 * The account's windows.
 */
public enum WindowId {
    MainLogin,
    EmailLogin,
    Register,
    ResetPassword,
    ChangePassword,
    SwitchAccount,
    BindAccount,
    BindAccountWithEmail,
    UserCenter
}
