/*
 * Retrofit interface for two form-encoded POST calls, sign-in and push registration. Each takes
 * its full URL as a parameter, and each emits the raw response body as a String through an
 * Observable.
 */
package com.selvador.requestHandler;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface APIService {
    @FormUrlEncoded
    @POST
    Observable<String> login(@Url String url, @Field("username") String username, @Field("password") String password,
                             @Field("udid") String udid, @Field("key") String key, @Field("type") String type,
                             @Field("app_id") String appId);

    @FormUrlEncoded
    @POST
    Observable<String> setPush(@Url String url, @Field("username") String username, @Field("push_id") String pushId,
                               @Field("device_type") String deviceType, @Field("app_id") String appId);
}
