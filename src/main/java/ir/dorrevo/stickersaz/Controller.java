/*
 * Provides one shared Retrofit instance and one StickerApi service for the application. Both are
 * built lazily on first request and kept in static fields, so the server address read from
 * SettingsStore at that moment stays the base URL for later calls. Every request through its
 * OkHttp client passes an interceptor that reads the current token and adds it as a bearer
 * Authorization header.
 */
package ir.dorrevo.stickersaz;

import com.google.gson.Gson;

import java.io.IOException;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import androidx.multidex.MultiDexApplication;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Controller extends MultiDexApplication {

    private static Retrofit retrofit;
    private SettingsStore session;
    private static StickerApi apiService;

    private OkHttpClient buildHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(this::addAuthHeader);
        return builder.build();
    }

    // Adds the stored bearer token to every outgoing request
    private Response addAuthHeader(Interceptor.Chain chain) throws IOException {
        // Reading a new SettingsStore on every request picks up the latest stored token without
        // rebuilding the client.
        session = new SettingsStore(getApplicationContext());
        String token = session.getAuthorizationToken();

        Request request = chain.request().newBuilder().addHeader("Authorization", "Bearer " + token).build();
        return chain.proceed(request);
    }

    public Retrofit getRetrofit() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(new SettingsStore(this).getServerAddress() + "/v6/main/")
                    .client(buildHttpClient())
                    .addConverterFactory(GsonConverterFactory.create(new Gson()))
                    .build();
        }
        return retrofit;
    }

    public StickerApi getApiService() {
        if (apiService == null) {
            // Calls getRetrofit first, so the shared Retrofit is created before the service if
            // needed.
            apiService = getRetrofit().create(StickerApi.class);
        }
        return apiService;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
