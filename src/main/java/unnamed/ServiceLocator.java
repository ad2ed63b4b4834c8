package unnamed;

import com.galravia.videoediter.MoneyApplication;
import com.liulishuo.okdownload.OkDownload;
import com.liulishuo.okdownload.core.connection.DownloadUrlConnection;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the app's HTTP client. The calls use absolute URLs. When the system property
 * videoediter.hosts is set (e.g. http://127.0.0.1:8080), every https://HOST/PATH that the app
 * calls or downloads goes to that base as BASE/HOST/PATH instead.
 */
public class ServiceLocator {
    private static ServiceLocator instance;
    private final Retrofit dataService;

    public static synchronized ServiceLocator getInstance() {
        if (instance == null) {
            instance = new ServiceLocator();
        }
        return instance;
    }

    private ServiceLocator() {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .url(hostUrl(chain.request().url().toString())).build()))
                .build();
        dataService = new Retrofit.Builder().baseUrl("https://localhost/").client(client)
                .addConverterFactory(GsonConverterFactory.create()).build();
        DownloadUrlConnection.Factory factory = new DownloadUrlConnection.Factory();
        OkDownload.setSingletonInstance(new OkDownload.Builder(MoneyApplication.getInstance())
                .connectionFactory(url -> factory.create(hostUrl(url))).build());
    }

    /** The URL the app should really call for url, after the hosts setting. */
    public static String hostUrl(String url) {
        String hosts = System.getProperty("videoediter.hosts");
        return hosts == null ? url : url.replaceFirst("^https://", hosts + "/");
    }

    public Retrofit getDataService() {
        return dataService;
    }
}
