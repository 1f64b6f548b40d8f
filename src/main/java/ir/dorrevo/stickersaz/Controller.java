package ir.dorrevo.stickersaz;

import com.google.gson.Gson;

import java.io.IOException;

import o7.u_2;

import q0.a_2;

import z6.b0_2;
import z6.d0_2;
import z6.f0_2;
import z6.y_2;

public class Controller extends a_2 {

    private static u_2 retrofit;
    private SettingsStore session;
    private static StickerApi apiService;

    private b0_2 buildHttpClient() {
        b0_2.a_2 builder = new b0_2.a_2();
        builder.a(this::addAuthHeader);
        return builder.c();
    }

    // Adds the stored bearer token to every outgoing request
    private f0_2 addAuthHeader(y_2.a_2 chain) throws IOException {
        // The token is read on each request, so a token saved after the client was built is still
        // sent.
        session = new SettingsStore(getApplicationContext());
        String token = session.getAuthorizationToken();

        d0_2 request = chain.b().h().a("Authorization", "Bearer " + token).b();
        return chain.a(request);
    }

    /**
     * Built once and held in a static field, so every Controller instance shares the same client
     * and base address.
     */
    public u_2 getRetrofit() {
        if (retrofit == null) {
            retrofit = new u_2.b_2()
                    .b(new SettingsStore(this).getServerAddress() + "/v6/main/")
                    .g(buildHttpClient())
                    .a(p7.a_2.g(new Gson()))
                    .d();
        }
        return retrofit;
    }

    /**
     * Uses the same lazy pattern and is created from the shared instance above.
     */
    public StickerApi getApiService() {
        if (apiService == null) {
            apiService = getRetrofit().b(StickerApi.class);
        }
        return apiService;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
