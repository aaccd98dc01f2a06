/*
 * Defines the error codes the account layer reports, each with a fixed integer, and turns integers
 * back into constants. Codes in the 1100s sit next to session and platform-token codes, while
 * codes from 2000 up cover client-side login and connection failures. ObterexAccountBridge sends
 * getIntValue() to native code as the "errorCode" JSON field.
 */
package com.obterex.account;

public enum FPAccountError {
    None(0),
    
    WrongSignature(1101),
    FailedCreateID(1102),
    WrongGameID(1103),
    WrongEmail(1104),
    WrongPassword(1105),
    WrongGUID(1106),
    EmailExisted(1107),
    FailedCreateAccount(1108),
    AccountBound(1109),
    EmailNotFound(1110),
    LoginFailed(1111),
    PasswordLength(1112),
    FailedResetPassword(1113),
    WrongResetPasswordToken(1114),
    EmptyResetPasswordToken(1115),
    PasswordNotChanged(1116),
    FailedChangePassword(1117),
    FailedAccountNotFound(1118),
    FailedResetPasswordEmail(1119),
    FailedWrongGameSetting(1120),
    FailedResetPasswordTemp(1121),
    EmptyFPID(1122),
    WrongPlatformId(1123),
    FailedToBindWithSocialID(1124),
    ReachLoginLimit(1125),
    EmailTooLong(1126),

    EmptySession(1127),
    SessionNotFound(1128),
    SessionExpired(1129),
    SessionAppMismatch(1130),

    WrongPlatformToken(1131),
    WrongPlatformType(1132),
    InvalidPlatformToken(1133),

    UnkownAccountType(2000),
    NotLoggedIn(2001),
    FailedLoginAccount(2100),
    FacebookLoginFailed(2101),
    VkLoginFailed(2102),
    AccountBindedToOther(2201),

    FailedToConnectServer(2302),
    FailedToParseResponse(2403),

    FacebookNotInTestGroup(2404),

    Unkown(9999);

    /**
     * Numeric code set once by the constructor; it is the value exposed to callers and serialized
     * into JSON.
     */
    private int errorCode;

    private FPAccountError(int code)
    {
        errorCode = code;
    }

    public int getIntValue()
    {
        return errorCode;
    }

    /**
     * Cached copy of values(), filled on the first fromInt call so later lookups skip the array
     * clone that values() makes each time.
     */
    private static FPAccountError [] values = null;

    /**
     * Scans the constants in declaration order and returns the first whose code equals x, or
     * Unkown when none match; for example 1107 gives EmailExisted, while 1234 and 9999 both give
     * Unkown.
     */
    public static FPAccountError fromInt(int x)
    {
        if (values == null) {
            values = FPAccountError.values();
        }

        FPAccountError error = FPAccountError.Unkown;

        for(FPAccountError e : values){
            if (e.getIntValue() == x){
                error = e;
                break;
            }
        }

        return error;
    }
}
