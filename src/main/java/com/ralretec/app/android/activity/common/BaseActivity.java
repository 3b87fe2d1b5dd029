package com.ralretec.app.android.activity.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.ralretec.app.android.domain.OAuth;
import com.ralretec.app.android.handler.SharedPreferenceHelper;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Root of every screen: the tag, context and handler fields, the one shared OkHttp client and the
 * Authorization header helpers.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * JVM property naming the server base URL (e.g. http://127.0.0.1:8080). When set, every
     * request's scheme, host and port are replaced by it, keeping path and query.
     */
    public static final String API_URL_PROPERTY = "ralretec.api.url";

    /**
     * One client for the whole app, shared by CommonFragment; the property is read per request.
     */
    protected static final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    String apiUrl = System.getProperty(API_URL_PROPERTY);
                    HttpUrl base = apiUrl != null ? HttpUrl.parse(apiUrl) : null;
                    if (base != null) {
                        HttpUrl url = request.url().newBuilder()
                                .scheme(base.scheme())
                                .host(base.host())
                                .port(base.port())
                                .build();
                        request = request.newBuilder().url(url).build();
                    }
                    return chain.proceed(request);
                }
            })
            .build();

    protected final String TAG = getClass().getSimpleName();
    protected Context mContext;
    protected Activity mActivity;
    protected final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mActivity = this;
    }

    protected String authBasic() {
        return authBasic(getAccessToken());
    }

    protected String authBasic(String accessToken) {
        return String.format("Bearer %s", accessToken);
    }

    /**
     * HTTP Basic header of the OAuth client, used for the token endpoint.
     */
    protected String authBasic(String clientId, String clientSecret) {
        return Credentials.basic(clientId, clientSecret);
    }

    protected String getAccessToken() {
        OAuth oauth = getOAuth();
        return oauth != null ? oauth.getAccess_token() : "";
    }

    /**
     * The token set stored under "auth", or null when nothing is stored.
     */
    protected OAuth getOAuth() {
        String value = SharedPreferenceHelper.getValue(this, "auth");
        return new Gson().fromJson(value, OAuth.class);
    }
}
