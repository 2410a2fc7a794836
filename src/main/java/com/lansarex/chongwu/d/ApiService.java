/*
 * Sends the app's HTTP GET calls to one API host and turns the replies into response objects. Each
 * call runs as a Bolts Task off the calling thread. fetchBanner and fetchTabs first ask CacheStore
 * whether their key is older than an hour. If it is not, they return null without sending a
 * request; after a good reply they store the raw JSON and then its timestamp. checkUpdate builds a
 * VersionResponse by hand from the JSON, and fetchHelp reads a video URL and passes it to
 * DownloadHelper. Each request builds its own OkHttpClient.
 */
package com.lansarex.chongwu.d;

import android.text.TextUtils;

import bolts.Task;

import com.lansarex.chongwu.MyApp;
import com.lansarex.chongwu.d.e.BannerResponse;
import com.lansarex.chongwu.d.e.TabResponse;
import com.lansarex.chongwu.d.e.VersionResponse;
import com.lansarex.chongwu.util.PetConstants;
import com.lansarex.chongwu.e.PhoneMaker;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class ApiService {

    /**
     * Created on first use; getInstance is synchronized, so concurrent first calls share one
     * instance.
     */
    private static ApiService mApiService;

    private ApiService() {

    }

    public synchronized static ApiService getInstance() {
        if (mApiService == null) {
            mApiService = new ApiService();
        }
        return mApiService;
    }

    /**
     * Turns the PhoneMaker checks into the phoneType query value used by fetchHelp; the checks run
     * in this order, so the first match wins, and any other maker gives "0".
     */
    private String getPhoneType() {
        if (PhoneMaker.isXiaomi()) {
            return "1";
        } else if (PhoneMaker.isHuawei()) {
            return "2";
        } else if(PhoneMaker.isOppo()) {
            return "3";
        } else if (PhoneMaker.isVivo()) {
            return "4";
        } else {
            return "0";
        }
    }

    /**
     * Runs on taskPool and yields the banner list, or null when the cache is still fresh, the
     * reply is not 2xx, or the body does not parse into a valid BannerResponse; an IOException
     * from execute faults the Task instead.
     */
    public Task<BannerResponse> fetchBanner() {
        return Task.call(new Callable<BannerResponse>() {
            @Override
            public BannerResponse call() throws IOException {
                String cacheKey = "banner_bean";
                // isExpired reads a missing timestamp as 0, so the first call always fetches;
                // within 60 * 60 * 1000 = 3,600,000 ms of the last save this returns null and
                // sends nothing.
                if (!CacheStore.getInstance(MyApp.context).isExpired(cacheKey, 60 * 60 * 1000)) {
                    return null;
                }

                OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
                Request.Builder builder = new Request.Builder();
                // The %1s specifiers set a minimum width of 1, so they print the arguments as %s
                // would: channel sougo and version 1.
                String url = String.format("https://api.example/api/Home/banner?channel=%1s&version=%2s&clientType=Android", "sougo", 1);
                builder.url(url);
                builder.get();

                Response response = okHttpClient.newCall(builder.build()).execute();
                BannerResponse br = null;
                if (response != null && response.isSuccessful()) {
                    // string() reads the whole body into memory; this branch is reached only for a
                    // 2xx reply.
                    String json = response.body().string();
                    br = BannerResponse.parse(json);
                    // Only a valid reply, with code 200 and at least one item, is cached; the JSON
                    // is written before the timestamp that isExpired reads.
                    if (br != null && br.isValid()) {
                        CacheStore.getInstance(MyApp.context).save(cacheKey, json);
                        CacheStore.getInstance(MyApp.context).saveTimestamp(cacheKey);
                    }
                } else if (response != null) {
                    // A failed reply's body is closed here, and br stays null.
                    response.close();
                }

                return br;
            }
        }, ThreadPools.taskPool);
    }

    /**
     * 检查更新
     *
     * @param version 版本号
     */
    public Task checkUpdate(final String version) {
        // Runs on taskPool and catches every Throwable, so this Task never faults; the result is
        // null on a network error, a non-2xx reply, malformed JSON or a code other than 200.
        return Task.call(new Callable<VersionResponse>() {
            @Override
            public VersionResponse call() {
                try {
                    OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
                    Request.Builder builder = new Request.Builder();

                    String url = String.format("https://api.example/api/Version/update?version=%1s&clientType=Android&channel=%2s", version, "sougo");
                    builder.url(url);
                    builder.get();

                    Response response = okHttpClient.newCall(builder.build()).execute();
                    if (response != null && response.isSuccessful()) {//成功
                        String json = response.body().string();
                        JSONObject jsonObject = new JSONObject(json);

                        //处理代码
                        int code = jsonObject.optInt("code");
                        VersionResponse v = new VersionResponse();
                        v.code = code;
                        // A non-200 code throws away v and yields null, so callers only ever get
                        // results with code 200.
                        if (code != 200) {
                            return null;
                        } else {//成功,处理数据
                            JSONObject dataObject = jsonObject.optJSONObject("data");
                            // When code is 200 but data is absent, an empty VersionDetail is
                            // attached (url and description null, version 0), so isSuccess still
                            // returns true.
                            if (dataObject == null) {
                                v.data = new VersionResponse.VersionDetail();
                            } else {
                                VersionResponse.VersionDetail detail = new VersionResponse.VersionDetail();
                                // optString gives "" and optInt gives 0 for missing fields.
                                detail.url = dataObject.optString("url");
                                detail.description = dataObject.optString("description");
                                detail.version = dataObject.optInt("version");
                                v.data = detail;
                            }
                        }
                        return v;
                    } else if (response != null) {
                        response.close();
                    }

                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                return null;
            }
        }, ThreadPools.taskPool);
    }

    public Task fetchHelp() {
        // Uses the Bolts background executor rather than taskPool, and always yields null; its
        // only effect is the possible video download.
        return Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                try {
                    // No request is made unless PetConstants.isLockTipsEnabled() returns true.
                    if (!PetConstants.isLockTipsEnabled()) {
                        return null;
                    }

                    OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
                    Request.Builder builder = new Request.Builder();
                    // phoneType comes from getPhoneType; for example, it is "2" when isHuawei() is
                    // the first check that passes.
                    String url = String.format("https://api.example/api/Common/help?phoneType=%1s&clientType=Android", getPhoneType());
                    builder.url(url);
                    builder.get();

                    Response response = okHttpClient.newCall(builder.build()).execute();
                    if (response == null || !response.isSuccessful()) {
                        if (response != null) {
                            response.close();
                        }
                        return null;
                    }

                    String json = response.body().string();
                    JSONObject jsonObject = new JSONObject(json);
                    int code = jsonObject.optInt("code");
                    if (code != 200) {
                        return null;
                    }
                    JSONObject dataObject = jsonObject.optJSONObject("data");
                    // If data is absent, dataObject is null and this call throws; the catch below
                    // prints the error and the task ends with null.
                    String videoUrl = dataObject.optString("video");
                    if (!TextUtils.isEmpty(videoUrl)) {
                        // downloadOnce skips the request when lock_study already exists in the
                        // app's external study folder.
                        DownloadHelper.downloadOnce(videoUrl, "study", "lock_study");
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                return null;
            }
        });
    }

    public Task<TabResponse> fetchTabs() {
        // Same flow as fetchBanner, with its own tab_bean cache key and the getList path.
        return Task.call(new Callable<TabResponse>() {
            @Override
            public TabResponse call() throws IOException {
                String cacheKey = "tab_bean";
                if (!CacheStore.getInstance(MyApp.context).isExpired(cacheKey, 60 * 60 * 1000)) {
                    return null;
                }

                OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
                Request.Builder builder = new Request.Builder();
                String url = String.format("https://api.example/api/Pet/getList?channel=%1s&version=%2s&clientType=Android", "sougo", 1);
                builder.url(url);
                builder.get();

                Response response = okHttpClient.newCall(builder.build()).execute();
                TabResponse tabResponse = null;
                if (response != null && response.isSuccessful()) {
                    String json = response.body().string();
                    tabResponse = TabResponse.parse(json);
                    // Any non-null parse result is cached without an isValid check; parse already
                    // returns null for a non-200 code or empty data.
                    if (tabResponse != null) {
                        CacheStore.getInstance(MyApp.context).save(cacheKey, json);
                        CacheStore.getInstance(MyApp.context).saveTimestamp(cacheKey);
                    }
                } else if (response != null) {
                    response.close();
                }

                return tabResponse;
            }
        }, ThreadPools.taskPool);
    }

}
