package com.talrivel.addthingsservice.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talrivel.addthingsservice.http.AESHelper;
import com.talrivel.addthingsservice.http.BeaconHttpService;
import com.talrivel.addthingsservice.model.AugmentedBeaconData;
import com.talrivel.addthingsservice.model.BeaconData;
import com.talrivel.addthingsservice.preferences.SharedPrefHelper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * An asynchronous task to get an initialized {@link BeaconHttpService} and run a request using it.
 * All requests made to the AddThings Service back-end extend this class.
 * @param <T> The request parameter type
 * @param <U> The return type
 */
public abstract class RestTask<T, U> extends AsyncTask<T, Void, U> {

    /** The log tag to display for all REST tasks */
    protected static final String TAG = "RestTask";

    protected Context context;

    /**
     * Create a new RestTask
     * @param context The context for this task, such as the ListenerService
     */
    public RestTask(Context context) {
        this.context = context;
    }

    @Override
    protected U doInBackground(T... params) {
        // A new client, Gson and Retrofit instance is built on every run, so a server address
        // changed in preferences is used by the next task.
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request original = chain.request();
                        Request.Builder requestBuilder = original.newBuilder();
                        // Every request gets both headers. addHeader appends rather than replaces,
                        // so headers set by the service interface are kept.
                        requestBuilder.addHeader("Content-Type", "text/plain; charset=utf-8");
                        String keyEnc = AESHelper.encrypt("MASTER_KEY_PLACEHOLDER");
                        // Line breaks are removed from the encrypted value, since OkHttp rejects
                        // header values that contain them.
                        keyEnc = keyEnc.replaceAll("\n", "");
                        requestBuilder.addHeader("key", keyEnc);
                        return chain.proceed(requestBuilder.build());
                    }
                })
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

        Gson gson = new GsonBuilder()
            .registerTypeAdapter(BeaconData.class, BeaconData.getCustomSerializer())
            .registerTypeAdapter(AugmentedBeaconData.class, AugmentedBeaconData.getCustomSerializer())
            .create();
        String serverAddress = SharedPrefHelper.getServerAddress(context);
        // Retrofit requires the base URL to end with '/'; build() throws otherwise.
        Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(serverAddress)
            .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
            .build();

        BeaconHttpService service = retrofit.create(BeaconHttpService.class);
        // Only the first parameter is passed on, and null if there is none. The subclasses shown
        // ignore it and use their own fields.
        return doRequest(service, params.length != 0 ? params[0] : null);
    }

    protected abstract U doRequest(BeaconHttpService service, T body);

}
