/*
 * Marker interface with no methods; AuthListenerAdapter implements it with empty callbacks.
 */
package com.jalrono.lib.auth.listener;

public interface AuthListener
{
}
