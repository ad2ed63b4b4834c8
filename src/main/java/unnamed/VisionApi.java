/*
 * Builds HTTP calls for image upload, image-to-image generation, talk creation and lookup, video
 * metadata lookup and text translation. Every method returns an unexecuted Retrofit Call from one
 * shared ApiService, which is created from the application's data service when the singleton is
 * first requested. The methods only assemble a URL or a body, so callers must execute or enqueue
 * the returned call.
 */
package unnamed;

import com.google.gson.JsonArray;
import com.galravia.videoediter.ChatImage2Response;
import com.galravia.videoediter.ChatImageResponse;
import com.galravia.videoediter.ChatImageUploadResponse;
import com.galravia.videoediter.ChatVideoResponse;
import com.galravia.videoediter.ImageGpt;
import com.galravia.videoediter.ImageScriptGpt;
import com.galravia.videoediter.MoneyApplication;
import com.galravia.videoediter.TiktokBean;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;

public class VisionApi {

    public ApiService api;

    public static VisionApi instance;

    /**
     * Creates the instance on the first call; later calls return that same object.
     */
    public static VisionApi getInstance() {
        if (instance == null) {
            instance = new VisionApi();
        }
        return instance;
    }

    public VisionApi() {
        api = MoneyApplication.getInstance().getDataService().create(ApiService.class);
    }

    /**
     * Returns an empty string for null or empty input and for any exception while encoding, so URL
     * building never receives null; otherwise spaces are encoded as plus signs.
     */
    public static String urlEncode(String str) {
        if (str == null || str.equals("")) {
            return "";
        }
        try {
            return URLEncoder.encode(new String(str.getBytes(), "UTF-8"), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public Call<ChatImageUploadResponse> uploadImage(File file) {

        RequestBody body = RequestBody.create(MultipartBody.FORM, file);
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("image", file.getName(), body);

        return api.postImage("https://api.d-id.com/images", builder.build());
    }

    public Call<ChatImage2Response> generateImageFromImage(File file, String prompt) {

        RequestBody body = RequestBody.create(MultipartBody.FORM, file);
        // The prompt goes in the first indexed text prompt field, and the initial image is sent
        // with a fixed strength of 0.6.
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("text_prompts[0][text]", prompt)
                .addFormDataPart("image_strength", "0.6")
                .addFormDataPart("init_image", file.getName(), body);

        return api.postImageToImage("https://api.stability.ai/v1/generation/stable-diffusion-v1-5/image-to-image", builder.build());
    }

    public Call<ChatImage2Response> listEngines() {

        return api.getEngineList("https://api.stability.ai/v1/engines/list");
    }

    public Call<ChatVideoResponse> fetchTalk(String id) {
        return api.getTalk("https://api.d-id.com/talks/" + id);
    }

    public Call<TiktokBean> fetchTiktokVideo(String url) {
        // The video URL is encoded so that its own query characters do not break this request's
        // query string.
        String dstStr = urlEncode(url);
        String requestUrl = "https://api.douyin.wtf/tiktok_video_data/?tiktok_video_url=" + dstStr;

        return api.getTiktokVideoData(requestUrl);
    }

    public Call<ChatImageResponse> createTalk(String url, String text) {

        // The body nests a text script inside the request, pairing the text to be spoken with the
        // source image URL.
        ImageGpt gpt = new ImageGpt();
        ImageScriptGpt scriptGpt = new ImageScriptGpt();
        scriptGpt.type = "text";
        scriptGpt.input = text;

        gpt.script = scriptGpt;
        gpt.source_url = url;

        return api.postTalk("https://api.d-id.com/talks", gpt);
    }

    public Call<JsonArray> translateText(List<String> text) {
        // Each entry is followed by a newline, so ["a","b"] becomes "a\nb\n" and one request
        // translates every entry.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.size(); i++) {
            builder.append(text.get(i)).append("\n");
        }
        // Only the part of the source language code before the first hyphen is sent, so en-US
        // becomes en; the target code is sent as stored.
        String url = "https://translate.googleapis.com/translate_a/single?client=gtx&sl=" +
                MoneyApplication.getInstance().sourceLanguageCode.split("-")[0] +
                "&tl=" + MoneyApplication.getInstance().targetLanguageCode +
                "&dt=t&q=" + VisionApi.urlEncode(builder.toString());
        return api.getTranslation(url);
    }
}
