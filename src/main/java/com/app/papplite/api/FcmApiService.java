package com.app.papplite.api;

import c.b.i;
import c.b.o;

import com.app.papplite.Model.FcmResponseModel;
import com.app.papplite.Model.FcmSendModel;

/**
 * Callers pass the Authorization value in on every sendMessage call.
 */
public interface FcmApiService
{
    @o(a = "send")
    c.b_2<FcmResponseModel> sendMessage(@i(a = "Authorization") String authorization, @c.b.a_2 FcmSendModel sendModel);
}
