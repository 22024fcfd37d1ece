/*
 * Declares a Retrofit call that POSTs a JSON-serialized FcmSendModel to the relative path "send",
 * passing the caller's Authorization header through unchanged and reading the reply as an
 * FcmResponseModel.
 */
package com.app.papplite.api;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

import com.app.papplite.Model.FcmResponseModel;
import com.app.papplite.Model.FcmSendModel;

public interface FcmApiService
{
    @POST("send")
    Call<FcmResponseModel> sendMessage(@Header("Authorization") String authorization, @Body FcmSendModel sendModel);
}
