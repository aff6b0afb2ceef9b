/*
 * Receives the config that loadConfig parsed, took from the cache or rebuilt from saved data.
 */
package com.galrovo.sdk.interfaces;

public interface OnLoadListener<T>
{
    void onLoaded(T config);
}
