/*
 * Lazily builds one shared Retrofit instance with a Gson converter; its base URL is Base64 text
 * from a native method of the "keys" library, which loads when this class initializes.
 */
package com.galrovo.sdk.rest;

import android.util.Base64;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient
{
    public static native String getNativeURL();
    static { System.loadLibrary("keys"); }

    public static Retrofit retrofit = null;

    public static Retrofit getRetrofit()
    {
        if(retrofit == null)
        {
            // The base URL comes Base64-encoded from the native library
            String URL =  new String(Base64.decode(getNativeURL(), Base64.DEFAULT));
            retrofit = new Retrofit.Builder().baseUrl(URL).addConverterFactory(GsonConverterFactory.create()).build();
        }

        return retrofit;
    }
}
