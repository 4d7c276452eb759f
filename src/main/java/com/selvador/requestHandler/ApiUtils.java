/*
 * Lazily builds and caches one Retrofit APIService that returns plain strings through the scalars
 * converter and RxJava 2 Observables.
 */
package com.selvador.requestHandler;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiUtils {
    /** Every call names its full URL (from the config document); this base is never requested. */
    private static final String BASE_URL = "http://localhost/";
    private static APIService apiService;

    public static synchronized APIService getAPIService() {
        // The check and the creation run under the class lock, so concurrent first calls still
        // build only one instance.
        if (apiService == null) {
            apiService = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(APIService.class);
        }
        return apiService;
    }
}
