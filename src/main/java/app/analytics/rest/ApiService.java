/*
 * Retrofit interface for two form-encoded POST endpoints resolved against ApiClient's base URL:
 * one reports app opening data, and the other returns a config body as raw text.
 */
package app.analytics.rest;

import okhttp3.ResponseBody;

import app.analytics.model.AnalyticsResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ApiService
{
    /**
     * GalroVo.init sends this at most once per process. The field names must match what the
     * server reads.
     */
    @FormUrlEncoded
    @POST("analytics.php")
    Call<AnalyticsResponse> sendAnalytics(
            @Field("apiKey") String apiKey,
            @Field("appKey") String appKey,
            @Field("apiVersion") String apiVersion,
            @Field("firstOpening") boolean firstOpening,
            @Field("firstOpeningOfDay") boolean firstOpeningOfDay,
            @Field("appVersion") String appVersion,
            @Field("deviceBrand") String deviceBrand,
            @Field("deviceModel") String deviceModel,
            @Field("language") String language,
            @Field("osVersion") String osVersion,
            @Field("country") String country);

    /**
     * Returns the raw body so GalroVo can parse it into a class the caller chooses; hl carries the
     * requested language code, and GalroVo treats an empty body as a wrong key pair.
     */
    @FormUrlEncoded
    @POST("getDetails.php")
    Call<ResponseBody> getDetails(
            @Field("apiKey") String apiKey,
            @Field("appKey") String appKey,
            @Field("hl") String language);
}
