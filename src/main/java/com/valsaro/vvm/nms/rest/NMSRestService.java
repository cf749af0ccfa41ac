package com.valsaro.vvm.nms.rest;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface NMSRestService {
    /**
     * Fixed folder IDs used when building folder requests.
     */
    static String INBOX_FOLDER_ID = "27a29814-dd8f-43ee-b768-19af98bf1d07";
    static String GREETINGS_FOLDER_ID = "c1a7c823-fdd1-4857-8d44-b315444d2a83";

    /**
     * Retrieve all messages from the IL
     *
     * @return string which turns into message wrapper object
     */
    @POST("{boxId}/objects/operations/search")
    Call<String> getAllMessages(@Path(value = "boxId", encoded = true) String boxId, @Body String limit);

    /**
     * Retrieve a specific message object
     *
     */
    @GET
    Call<String> getMessage(@Url String url);

    /**
     * Clear a flag on a specific object
     *
     */
    @DELETE
    Call<Void> clearFlag(@Url String deleteUrl);

    /**
     * Set a boolean flag on a specific object
     *
     */
    @PUT
    Call<Void> setFlag(@Url String deleteUrl);

    /**
     * Upload a new greeting to the server
     *
     */
    @Multipart
    @POST("{boxId}/objects")
    Call<String> depositGreeting(@Path(value = "boxId", encoded = true) String boxId, @Part MultipartBody.Part part, @Part MultipartBody.Part part2);

    /**
     * Every boxId path parameter is marked encoded, so callers should pass BoxId.forUrl values and
     * must not encode them again.
     */
    @PUT("{boxId}/vvmserviceProfile")
    Call<Void> updateVVMServiceProfile(@Path(value = "boxId", encoded = true) String boxId, @Body String profile);

    @GET("{boxId}/vvmserviceProfile")
    Call<String> getVVMServiceProfile(@Path(value = "boxId", encoded = true) String boxId, @Query("attribute") String attribute);

    /**
     * The query is written pre-encoded inside the path, so Retrofit sends it as part of the path
     * and not as a query parameter.
     */
    @GET("{boxId}/folders/{folderId}%3FattrFilter%3DQuota")
    Call<String> getQuota(@Path(value = "boxId", encoded = true) String boxId, @Path(value = "folderId", encoded = true) String folderId);

    @POST("{boxId}/vvmserviceProfile")
    Call<Void> updateVVMPINOrEmailAddress(@Path(value = "boxId", encoded = true) String boxId, @Body String profile);
}
