/*
 * Retrofit interface for two session calls. initMobile posts a FindRequest to rec/init/mobile with
 * lookup and sid query values and returns a FindResponse. checkMobile posts a CheckRequest and
 * returns an InitUserResponse.
 */
package com.cyvazo.sdk.smartlook.network;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

import com.cyvazo.sdk.smartlook.model.CheckRequest;
import com.cyvazo.sdk.smartlook.model.FindRequest;
import com.cyvazo.sdk.smartlook.model.FindResponse;
import com.cyvazo.sdk.smartlook.model.InitUserResponse;

public interface SessionApi {

    @POST("rec/init/mobile")
    Call<FindResponse> initMobile(
            @Body FindRequest request,
            @Query("lookup") String lookup,
            @Query("sid") String sid);


    @POST("rec/check/mobile/")
    Call<InitUserResponse> checkMobile(
            @Body CheckRequest request);

}
