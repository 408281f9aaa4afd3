/*
 * A Retrofit interface whose six methods each POST a different model object as the request body to
 * the same relative path. Each passes the caller's authorization string as query parameter a. The
 * body is serialized by whatever converter the Retrofit instance is built with. Each method
 * returns an unexecuted Call for the raw ResponseBody, so callers decide between execute and
 * enqueue and must close the body.
 */
package com.talrivel.addthingsservice.http;

import com.talrivel.addthingsservice.model.AugmentedBeaconData;
import com.talrivel.addthingsservice.model.ErroredBeaconData;
import com.talrivel.addthingsservice.model.FlicClickData;
import com.talrivel.addthingsservice.model.StartEventData;
import com.talrivel.addthingsservice.model.TunstallActionData;
import com.talrivel.addthingsservice.model.TunstallKeyData;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface BeaconHttpService {
    /**
     * This relative path is resolved against the Retrofit base URL, and all six methods share it.
     */
    @POST("addThings_Interface.aspx")
    Call<ResponseBody> sendBeaconData(@Query("a") String authorization, @Body AugmentedBeaconData beaconData);
    @POST("addThings_Interface.aspx")
    Call<ResponseBody> sendFlicAction(@Query("a") String authorization, @Body FlicClickData flicClickData);
    @POST("addThings_Interface.aspx")
    Call<ResponseBody> sendStartEvent(@Query("a") String authorization, @Body StartEventData startEventData);
    @POST("addThings_Interface.aspx")
    Call<ResponseBody> sendErroredBeaconData(@Query("a") String authorization, @Body ErroredBeaconData erroredBeaconData);
    @POST("addThings_Interface.aspx")
    Call<ResponseBody> sendTunstallKey(@Query("a") String authorization, @Body TunstallKeyData tunstallKeyData);
    @POST("addThings_Interface.aspx")
    Call<ResponseBody> sendTunstallAction(@Query("a") String authorization, @Body TunstallActionData tunstallActionData);


}
