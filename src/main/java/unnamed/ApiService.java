/*
 * Declares the Retrofit calls the app makes. Each takes an @Url argument, so the full address
 * passed in replaces the client's base URL. Each returns a Call that sends nothing until it is
 * enqueued or executed.
 */
package unnamed;

import com.galravia.videoediter.ChatImage2Response;
import com.galravia.videoediter.ChatImageResponse;
import com.galravia.videoediter.ChatImageUploadResponse;
import com.galravia.videoediter.ChatVideoResponse;
import com.galravia.videoediter.ImageGpt;
import com.galravia.videoediter.TiktokBean;
import com.google.gson.JsonArray;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

/** The outside web APIs, each called with its absolute URL. */
public interface ApiService {
    @POST
    Call<ChatImageUploadResponse> postImage(@Url String url, @Body MultipartBody body);

    @POST
    Call<ChatImage2Response> postImageToImage(@Url String url, @Body MultipartBody body);

    @GET
    Call<ChatImage2Response> getEngineList(@Url String url);

    @GET
    Call<ChatVideoResponse> getTalk(@Url String url);

    @GET
    Call<TiktokBean> getTiktokVideoData(@Url String url);

    @POST
    Call<ChatImageResponse> postTalk(@Url String url, @Body ImageGpt body);

    /**
     * The answer comes back as a raw Gson JsonArray, so the caller must pick the fields out
     * itself.
     */
    @GET
    Call<JsonArray> getTranslation(@Url String url);
}
