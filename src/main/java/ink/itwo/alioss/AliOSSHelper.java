/*
 * Uploads local files to an OSS bucket through a lazily created singleton. Either initOSS variant
 * turns temporary federation credentials into an OSSClient stored in oss. Those credentials come
 * either from a caller's map or from a token URL. Every upload method then uses that shared client
 * together with bucketName. The setters must run before initOSS, since endpoint is read only when
 * the client is built. Uploads come in a callback form and two Observable forms, which differ in
 * what they emit: progress, object URL, server callback body or the running task.
 */
package ink.itwo.alioss;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import ink.itwo.common.util.ILog;
import ink.itwo.common.util.IToast;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 上传阿里云帮助类
 *
 */
public class AliOSSHelper {
    /**
     * Read only when initOSS builds the OSSClient, so a change has no effect until initOSS runs
     * again.
     */
    private String endpoint = "http://oss-cn-hangzhou.aliyuncs.com";     //阿里云OSS服务地址
    /**
     * Read on every upload to name the target bucket, so a change applies to the next upload
     * without rebuilding the client.
     */
    private String bucketName = "aliossBucketName";                      //阿里云对用的结构名称
    volatile OSS oss;                                                    // package-private: AliOSSCallBack builds the object URL with it; volatile: initOSS builds it on another thread


    /**
     * volatile so the double-checked locking in getInstance never hands out a reference to a
     * partly constructed instance.
     */
    private static volatile AliOSSHelper singleton;

    private AliOSSHelper() {
    }

    public static AliOSSHelper getInstance() {
        if (singleton == null) {
            synchronized (AliOSSHelper.class) {
                // The second null check inside the lock stops two threads that both saw null from
                // each creating an instance.
                if (singleton == null) {
                    singleton = new AliOSSHelper();
                }
            }
        }
        return singleton;
    }

    /**
     * Both setters return this so calls chain, e.g.
     * getInstance().setEndpoint(...).setBucketName(...).initOSS(...).
     */
    public AliOSSHelper setEndpoint(String endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    public AliOSSHelper setBucketName(String bucketName) {
        this.bucketName = bucketName;
        return this;
    }

    /**
     * 初始化阿里云OSS
     *
     * @param context
     * @param map     {AccessKeyId,AccessKeySecret,SecurityToken,Expiration}
     */
    public Observable<Boolean> initOSS(Context context, Map<String, String> map) {
        // Cold Observable: nothing is built until it is subscribed, and the client is created on
        // whichever thread the subscription runs on.
        return Observable.create(new ObservableOnSubscribe<OSSCredentialProvider>() {
            @Override
            public void subscribe(ObservableEmitter<OSSCredentialProvider> emitter) throws Exception {
                try {
                    // A null map completes without emitting, so the flatMap below never runs, oss
                    // keeps its previous value and subscribers see completion with no true.
                    if (map == null) {
                        emitter.onComplete();
                        return;
                    }
                    // Keys are matched exactly as written; a missing key leaves a null field in
                    // the token rather than failing here.
                    final String AccessKeyId = map.get("AccessKeyId");
                    final String AccessKeySecret = map.get("AccessKeySecret");
                    final String SecurityToken = map.get("SecurityToken");
                    final String Expiration = map.get("Expiration");
                    final OSSFederationToken federationToken = new OSSFederationToken(AccessKeyId, AccessKeySecret, SecurityToken, Expiration);
                    // The provider hands back the same fixed token on every call; nothing here
                    // fetches a fresh one, so new credentials need another initOSS call.
                    OSSFederationCredentialProvider provider = new OSSFederationCredentialProvider() {
                        @Override
                        public OSSFederationToken getFederationToken() {
                            return federationToken;
                        }
                    };
                    emitter.onNext(provider);
                    emitter.onComplete();
                } catch (Exception e) {
                    // The emitter ignores the onComplete that follows onError, so subscribers see
                    // only the error.
                    emitter.onError(e);
                    emitter.onComplete();
                    e.printStackTrace();
                }
            }
        }).flatMap(new Function<OSSCredentialProvider, ObservableSource<Boolean>>() {
            @Override
            public ObservableSource<Boolean> apply(OSSCredentialProvider credentialProvider) throws Exception {

                // Same settings as the URL-based initOSS; keep the two in step when changing them.
                ClientConfiguration conf = new ClientConfiguration();
                conf.setConnectionTimeout(15 * 1000); // 连接超时，15秒
                conf.setSocketTimeout(15 * 1000); // socket超时，15秒
                conf.setMaxConcurrentRequest(5); // 最大并发请求数，5个
                conf.setMaxErrorRetry(2); // 失败后最大重试次数，2次

                // Replaces any earlier client; only uploads started after this assignment use the
                // new one.
                oss = new OSSClient(context, AliOSSHelper.this.endpoint, credentialProvider, conf);
                return Observable.just(true);
            }
        });
    }


    /**
     * Fire-and-forget: it subscribes at once and returns nothing, so callers cannot tell when oss
     * becomes ready or whether the token fetch failed.
     */
    public void initOSS(Context context, String ossTokenUrl) {
        Observable.create(new ObservableOnSubscribe<OSSCredentialProvider>() {
            @Override
            public void subscribe(ObservableEmitter<OSSCredentialProvider> emitter) throws Exception {
                final OkHttpClient okHttpClient = new OkHttpClient();
                final FormBody formBody = new FormBody.Builder().build();
                // The token service is called with an empty form POST; OkHttp runs it on its own
                // thread and reports through the Callback below.
                Request request = new Request.Builder().url(ossTokenUrl).post(formBody).build();
                Call call = okHttpClient.newCall(request);
                call.enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        emitter.onError(e);
                        emitter.onComplete();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.body() == null) return;
                        final String result = response.body().string();
                        try {
                            // Expects a body shaped like
                            // {"data":{"accessKeyId":..,"accessKeySecret":..,"securityToken":..,"expiration":..}},
                            // whose lower-camel keys differ from those the map variant reads.
                            // getString throws on a missing key, which lands in the catch and
                            // becomes onError.
                            JSONObject jsonObject = new JSONObject(result);
                            JSONObject data = jsonObject.getJSONObject("data");
                            if (data == null) return;
                            final String id = data.getString("accessKeyId");
                            final String secret = data.getString("accessKeySecret");
                            final String token = data.getString("securityToken");
                            final String time = data.getString("expiration");
                            final OSSFederationToken federationToken = new OSSFederationToken(id, secret, token, time);
                            OSSFederationCredentialProvider provider = new OSSFederationCredentialProvider() {
                                @Override
                                public OSSFederationToken getFederationToken() {
                                    return federationToken;
                                }
                            };
                            emitter.onNext(provider);
                            emitter.onComplete();
                        } catch (Exception e) {
                            emitter.onError(e);
                            emitter.onComplete();
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).subscribe(new Observer<OSSCredentialProvider>() {
            Disposable mDisposable;

            @Override
            public void onSubscribe(Disposable d) {
                mDisposable = d;
            }

            @Override
            public void onNext(OSSCredentialProvider provider) {

                ClientConfiguration conf = new ClientConfiguration();
                conf.setConnectionTimeout(15 * 1000); // 连接超时，15秒
                conf.setSocketTimeout(15 * 1000); // socket超时，15秒
                conf.setMaxConcurrentRequest(5); // 最大并发请求数，5个
                conf.setMaxErrorRetry(2); // 失败后最大重试次数，2次

                oss = new OSSClient(context, endpoint, provider, conf);
            }

            @Override
            public void onError(Throwable throwable) {
                Log.d("", "");
            }

            @Override
            public void onComplete() {
                // The Disposable is kept only so it can be released here, once the single
                // credential emission is done.
                if (mDisposable != null) mDisposable.dispose();
            }
        });
    }

    /**
     * Uploads without server callback parameters; see the four-argument overload.
     */
    public OSSAsyncTask<PutObjectResult> request(String catalog, String filePath, AliOSSCallBack callBack) {
        return request(catalog, filePath, null, callBack);
    }

    /**
     * 上传文件到阿里云OSS
     *
     * @param catalog
     * @param filePath
     * @param callbackParam 根据阿里云OSS服务器 配合处理
     * @param callBack
     * @return
     */
    public OSSAsyncTask<PutObjectResult> request(String catalog, String filePath, Map<String, String> callbackParam, AliOSSCallBack callBack) {
        // Returns null after a toast when no initOSS has produced a client yet, so callers must
        // check the returned task for null.
        if (oss == null) {
            IToast.show("上传图片地址未注册,请确认");
            return null;
        }
        // The extension is everything after the last '.': "/sdcard/a.jpg" gives "jpg". With no
        // dot, lastIndexOf is -1, so "/tmp/file" yields the whole path as the extension, and a dot
        // only in a folder, as in "/x.y/file", yields "y/file".
        final String type = filePath.substring(filePath.lastIndexOf('.') + 1, filePath.length());
        // The key becomes catalog/yyyy/MM/dd/<random UUID>.<ext>, e.g. catalog "avatar" and
        // "a.jpg" give "avatar/", today's date path, then "<uuid>.jpg". The UUID keeps same-day
        // uploads with equal names apart, and the date follows the device's default time zone.
        StringBuilder objectKeyBuf = new StringBuilder(catalog + "/");
        String imgName = UUID.randomUUID().toString() + "." + type;
        objectKeyBuf.append(new SimpleDateFormat("yyyy/MM/dd").format(new Date()) + "/");
        objectKeyBuf.append(imgName);
        PutObjectRequest put = new PutObjectRequest(bucketName, objectKeyBuf.toString(), filePath);
        if (callbackParam != null) put.setCallbackParam(callbackParam);
        // The same callBack object receives progress updates and the final success or failure.
        put.setProgressCallback(callBack);
        // Returns at once while the upload runs in the background; the task lets the caller cancel
        // or wait on it.
        return oss.asyncPutObject(put, callBack);
    }


    /**
     * Same as the overload below, without server callback parameters.
     */
    public Observable<Object> rxRequest(String catalog, String filePath) {
        return rxRequest(catalog, filePath, null);
    }

    /**
     * 上传文件到阿里云OSS
     *
     * @param catalog       分类 用于OSS上传的文件夹
     * @param filePath      文件路径
     * @param callbackParam 根据阿里云OSS服务器 配合处理
     * @return
     */
    public Observable<Object> rxRequest(String catalog, String filePath, Map<String, String> callbackParam) {
        // Emits a mix of types that subscribers must sort by instanceof: the OSSAsyncTask, Double
        // progress values, the object URL String and, when present, the server callback body
        // String. This relies on oss having been set by initOSS beforehand.
        return Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                final String type = filePath.substring(filePath.lastIndexOf('.') + 1, filePath.length());
                StringBuilder objectKeyBuf = new StringBuilder(catalog + "/");
                String imgName = UUID.randomUUID().toString() + "." + type;
                objectKeyBuf.append(new SimpleDateFormat("yyyy/MM/dd").format(new Date()) + "/");
                objectKeyBuf.append(imgName);
                PutObjectRequest put = new PutObjectRequest(bucketName, objectKeyBuf.toString(), filePath);
                if (callbackParam != null) put.setCallbackParam(callbackParam);
                AliOSSCallBack back = new AliOSSCallBack() {
                    @Override
                    public void onSuccess(String url, PutObjectRequest request, PutObjectResult result) {
                        String serverCallbackReturnJson = result.getServerCallbackReturnBody();
                        // The URL goes out before the callback body, so a consumer that stops at
                        // the first String gets the URL, as OSSDialog does.
                        emitter.onNext(url);
                        // without a server callback there is no body to emit
                        if (serverCallbackReturnJson != null) emitter.onNext(serverCallbackReturnJson);
                        emitter.onComplete();
                        ILog.d("");
                        ILog.d("");
                        ILog.d("");
                        ILog.d("");
                    }

                    @Override
                    public void onProgress(PutObjectRequest request, long currentSize, long totalSize, double pct) {
                        // Progress goes out as a boxed Double, which is how subscribers tell it
                        // apart from the String results.
                        emitter.onNext(pct);
                        ILog.d("oss up " + " currentSize : " + currentSize + " totalSize : " + totalSize + " pct : " + pct);
                    }

                    @Override
                    public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                        super.onFailure(request, clientException, serviceException);
                        // A client-side error takes precedence, and the service exception is
                        // reported only when there is no client exception. super.onFailure runs
                        // first so the base class's own failure handling still happens.
                        emitter.onError(clientException != null ? clientException : serviceException);
                        emitter.onComplete();
                    }
                };
                put.setProgressCallback(back);
                OSSAsyncTask<PutObjectResult> ossTask = oss.asyncPutObject(put, back);
                // Emitting the task lets the subscriber cancel the upload; disposing the
                // subscription alone does not stop it, since no cancel action is tied to the
                // emitter.
                emitter.onNext(ossTask);
            }
        });
    }


    /**
     * Emits only the server callback body as a String, with no progress, URL or task; if the
     * server returns no callback body, the Observable completes empty.
     */
    public Observable<String> rxRequestCallback(String catalog, String filePath, Map<String, String> callbackParam) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                final String type = filePath.substring(filePath.lastIndexOf('.') + 1, filePath.length());
                StringBuilder objectKeyBuf = new StringBuilder(catalog + "/");
                String imgName = UUID.randomUUID().toString() + "." + type;
                objectKeyBuf.append(new SimpleDateFormat("yyyy/MM/dd").format(new Date()) + "/");
                objectKeyBuf.append(imgName);
                PutObjectRequest put = new PutObjectRequest(bucketName, objectKeyBuf.toString(), filePath);
                if (callbackParam != null) put.setCallbackParam(callbackParam);
                AliOSSCallBack back = new AliOSSCallBack() {
                    @Override
                    public void onSuccess(String url, PutObjectRequest request, PutObjectResult result) {
                        String serverCallbackReturnJson = result.getServerCallbackReturnBody();
                        // without a server callback there is no body to emit
                        if (serverCallbackReturnJson != null) emitter.onNext(serverCallbackReturnJson);
                        emitter.onComplete();
                    }

                    @Override
                    public void onProgress(PutObjectRequest request, long currentSize, long totalSize, double pct) {
                        // Progress is only logged in this variant.
                        ILog.d("oss up " + " currentSize : " + currentSize + " totalSize : " + totalSize + " pct : " + pct);
                    }

                    @Override
                    public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                        super.onFailure(request, clientException, serviceException);
                        emitter.onError(clientException != null ? clientException : serviceException);
                        emitter.onComplete();
                    }
                };
                put.setProgressCallback(back);
                // The task is not kept or emitted, so this upload cannot be cancelled from
                // outside.
                oss.asyncPutObject(put, back);
            }
        });
    }

}
