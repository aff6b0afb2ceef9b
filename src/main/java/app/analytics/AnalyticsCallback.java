package app.analytics;

import android.util.Log;

import app.analytics.model.AnalyticsResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Logs the server's init result. A null body, as Retrofit gives for a non-2xx status, is logged
 * as a connection failure.
 */
public class AnalyticsCallback implements Callback<AnalyticsResponse>
{
    @Override
    public void onResponse(Call<AnalyticsResponse> call, Response<AnalyticsResponse> response)
    {
        if(response.body() != null)
        {
            if(response.body().success) Log.i("GalroVo", response.body().message);
            else Log.e("GalroVo","Error while initializing: " + response.body().message);
        }
        else
        {
            Log.e("GalroVo", "Error while initializing: Connection failure");
        }
    }

    /**
     * Transport failures produce no log and no exception.
     */
    @Override
    public void onFailure(Call<AnalyticsResponse> call, Throwable t)
    {

    }
}
