/*
 * Failure result carrying the code and message from an "errors" object; isSessionInvalid is true
 * only for four fixed codes, compared exactly.
 */
package com.jalrono.lib.auth.common;

public class AuthError
    implements AuthResult
{

    protected int errorCode;

    protected String message;

    public AuthError(int errorCode, String message)
    {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public String getMessage()
    {
        return message;
    }

    public boolean isSessionInvalid()
    {
        return errorCode == 40103 || errorCode == 1085 || errorCode == 1083 || errorCode == 1084;
    }

}
