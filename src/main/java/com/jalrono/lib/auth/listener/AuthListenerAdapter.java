/*
 * Base listener whose callbacks all have empty bodies, so a subclass overrides only the events it
 * needs; the success callbacks receive the parsed LoginSuccess or MmxResponse.
 */
package com.jalrono.lib.auth.listener;

import com.jalrono.lib.auth.common.LoginSuccess;
import com.jalrono.lib.auth.login.mmx.MmxResponse;

public abstract class AuthListenerAdapter
    implements AuthListener
{

    public void onStart()
    {

    }

    public void onLoginSuccess(LoginSuccess loginSuccess)
    {

    }

    public void onMmxSuccess(MmxResponse mmxResponse)
    {

    }

    public void onComplete()
    {

    }

    public void onSignUpSuccess(LoginSuccess loginSuccess)
    {

    }

    public void onLoginFailure(LoginSuccess loginSuccess)
    {

    }
}
