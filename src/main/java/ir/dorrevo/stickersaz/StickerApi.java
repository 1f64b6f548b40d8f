/*
 * Declares the server's POST endpoints as a Retrofit interface; each method returns a Call that
 * runs only when executed or enqueued. All but getCliparts and getMagicPacks send a ServerRequest
 * as the body.
 */
package ir.dorrevo.stickersaz;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Streaming;

public interface StickerApi {

    @POST("get_packs_by_search")
    Call<PackListResponse> searchPacks(@Body ServerRequest request);

    @POST("do_action")
    Call<BaseResponse> doAction(@Body ServerRequest request);

    @POST("get_pack_file")
    @Streaming
    Call<ResponseBody> getPackFile(@Body ServerRequest request);

    @POST("get_user_liked_packs")
    Call<PackListResponse> getUserLikedPacks(@Body ServerRequest request);

    @POST("get_cliparts_list")
    Call<ClipartResponse> getCliparts();

    @POST("get_pack_list")
    Call<PackListResponse> getPackList(@Body ServerRequest request);

    @POST("get_pack_details")
    Call<ResultResponse> getPackDetails(@Body ServerRequest request);

    @POST("get_user_sent_packs")
    Call<PackListResponse> getUserSentPacks(@Body ServerRequest request);

    @POST("get_magic_packs_list")
    Call<MagicPacksResponse> getMagicPacks();
}
