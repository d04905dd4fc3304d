package com.cyvazo.sdk.smartlook.network;

import b.b.o;
import b.b.t;

import com.cyvazo.sdk.smartlook.model.CheckRequest;
import com.cyvazo.sdk.smartlook.model.FindRequest;
import com.cyvazo.sdk.smartlook.model.FindResponse;
import com.cyvazo.sdk.smartlook.model.InitUserResponse;

/**
 * Endpoints for starting a recording session and checking the mobile user setup; calls are
 * returned unexecuted.
 */
public interface SessionApi {

    @o(a = "rec/init/mobile")
    b.b_2<FindResponse> initMobile(
            @b.b.a_2 FindRequest request,
            @t(a = "lookup") String lookup,
            @t(a = "sid") String sid);


    @o(a = "rec/check/mobile/")
    b.b_2<InitUserResponse> checkMobile(
            @b.b.a_2 CheckRequest request);

}
