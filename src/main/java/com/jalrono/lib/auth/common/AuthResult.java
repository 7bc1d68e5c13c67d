package com.jalrono.lib.auth.common;

/**
 * Interface implemented by the result of IxiAuth methods
 * i.e. login, signup, mmx
 */
public interface AuthResult
{
}
