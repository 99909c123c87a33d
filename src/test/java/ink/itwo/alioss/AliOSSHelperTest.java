/*
 * Robolectric tests of AliOSSHelper against the local OSS and token server that Oss sets up. They
 * fetch credentials, upload temporary files into the bucket, and check the object key's shape, the
 * stored bytes, progress, URLs, server-callback bodies and the error codes returned. Recorder
 * collects what an AliOSSCallBack receives. Callback-style tests block on waitUntilFinished before
 * asserting, while the Rx tests block on the stream itself. AliOSSHelper is a singleton, so every
 * test that uploads first reconfigures its endpoint, bucket and client.
 */
package ink.itwo.alioss;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import ink.itwo.common.util.IToast;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;

@RunWith(RobolectricTestRunner.class)
public class AliOSSHelperTest {
    /**
     * An expected key is the folder passed in, then digit groups of 4, 2 and 2, then a
     * 36-character name of lowercase hex and dashes ending in .jpg.
     */
    private static final String KEY = "avatar/\\d{4}/\\d{2}/\\d{2}/[0-9a-f-]{36}\\.jpg";

    /** Collects what an AliOSSCallBack is given. */
    static class Recorder extends AliOSSCallBack {
        /**
         * Holds every percentage received, in order; the tests only look at the last one, which
         * must be 100.
         */
        final List<Double> progress = new ArrayList<>();
        /**
         * These fields are volatile so that the test thread sees values the SDK's callback thread
         * wrote.
         */
        volatile String url;
        volatile PutObjectResult result;
        volatile ServiceException serviceException;

        @Override
        public void onSuccess(String url, PutObjectRequest request, PutObjectResult result) {
            this.result = result;
            this.url = url;
        }

        @Override
        public void onProgress(PutObjectRequest request, long currentSize, long totalSize, double pct) {
            progress.add(pct);
        }

        @Override
        public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
            // Calls super so the failure is still logged, then keeps the service exception for
            // assertions; a client-side failure leaves it null.
            super.onFailure(request, clientException, serviceException);
            this.serviceException = serviceException;
        }
    }

    @Test
    public void initFromCredentialsThenUploadLandsInTheStore() throws Exception {
        // Fetches credentials the way an app would: an empty POST to /token, whose JSON carries
        // them under "data".
        String token = new OkHttpClient().newCall(new Request.Builder().url(Oss.url("/token"))
                .post(RequestBody.create(null, new byte[0])).build()).execute().body().string();
        JSONObject data = new JSONObject(token).getJSONObject("data");
        // The map uses the key names that this initOSS overload is given: AccessKeyId,
        // AccessKeySecret, SecurityToken and Expiration.
        Map<String, String> map = new HashMap<>();
        map.put("AccessKeyId", data.getString("accessKeyId"));
        map.put("AccessKeySecret", data.getString("accessKeySecret"));
        map.put("SecurityToken", data.getString("securityToken"));
        map.put("Expiration", data.getString("expiration"));
        AliOSSHelper helper = AliOSSHelper.getInstance().setEndpoint(Oss.url("")).setBucketName(Oss.BUCKET);

        // blockingFirst waits for initOSS's first Boolean, which must be true for the client to
        // have been built.
        assertTrue(helper.initOSS(getApplication(), map).blockingFirst());
        Recorder recorder = new Recorder();
        helper.request("avatar", Oss.file("picture bytes"), recorder).waitUntilFinished();

        String key = recorder.url.substring(recorder.url.indexOf(Oss.BUCKET + "/") + Oss.BUCKET.length() + 1);
        assertTrue(key, key.matches(KEY));
        // The bytes must land at store/<bucket>/<key>, the path where the local server writes PUT
        // bodies.
        assertEquals("picture bytes", new String(Files.readAllBytes(new File(Oss.store, Oss.BUCKET + "/" + key).toPath())));
    }

    @Test
    public void requestReportsProgressUrlAndServerCallback() throws Exception {
        AliOSSHelper helper = Oss.init();
        Recorder recorder = new Recorder();
        helper.request("avatar", Oss.file("abc"), Oss.callbackParam(), recorder).waitUntilFinished();

        // Only the last reported percentage is checked, and it must be exactly 100 because the
        // delta is 0.
        assertEquals(100d, recorder.progress.get(recorder.progress.size() - 1), 0);
        assertTrue(recorder.url, recorder.url.matches(Oss.url("/" + Oss.BUCKET + "/") + KEY));
        // The callback body comes back with ${bucket}, ${object} and ${size} filled in; size=3 is
        // the length of "abc".
        assertTrue(recorder.result.getServerCallbackReturnBody(),
                recorder.result.getServerCallbackReturnBody().matches("\\{\"received\":\"bucket=" + Oss.BUCKET + "&object=" + KEY + "&size=3\"}"));
    }

    @Test
    public void requestWithCredentialsNotIssuedFailsWithInvalidAccessKeyId() throws Exception {
        Map<String, String> map = new HashMap<>();
        // This id was never issued by /token, so the upload is rejected with 403
        // InvalidAccessKeyId even though initOSS accepts the map.
        map.put("AccessKeyId", "STS.forged");
        map.put("AccessKeySecret", "secret");
        map.put("SecurityToken", "token");
        map.put("Expiration", "2099-01-01T00:00:00Z");
        AliOSSHelper helper = AliOSSHelper.getInstance().setEndpoint(Oss.url("")).setBucketName(Oss.BUCKET);
        helper.initOSS(getApplication(), map).blockingFirst();
        Recorder recorder = new Recorder();
        helper.request("avatar", Oss.file("abc"), recorder).waitUntilFinished();

        assertEquals(403, recorder.serviceException.getStatusCode());
        assertEquals("InvalidAccessKeyId", recorder.serviceException.getErrorCode());
        // The URL stays null because the URL-building onSuccess never ran.
        assertNull(recorder.url);
    }

    @Test
    public void requestWithoutClientShowsToastAndReturnsNull() throws Exception {
        IToast.init(getApplication());
        // With the singleton's client cleared, request stops before any upload: it returns null
        // and shows the toast checked below.
        AliOSSHelper.getInstance().oss = null;

        assertNull(AliOSSHelper.getInstance().request("avatar", Oss.file("abc"), new Recorder()));
        assertEquals("上传图片地址未注册,请确认", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rxRequestEmitsTaskProgressUrlThenCallbackBody() throws Exception {
        // rxRequest emits mixed types: first the OSSAsyncTask, then progress values, then the URL,
        // then the callback body. The assertions therefore index from the end of the list.
        List<Object> items = Oss.init().rxRequest("avatar", Oss.file("abc"), Oss.callbackParam()).toList().blockingGet();

        assertTrue(items.get(0) instanceof OSSAsyncTask);
        assertEquals(100d, items.get(items.size() - 3));
        assertTrue(((String) items.get(items.size() - 2)).matches(Oss.url("/" + Oss.BUCKET + "/") + KEY));
        assertTrue(((String) items.get(items.size() - 1)).startsWith("{\"received\":\"bucket=" + Oss.BUCKET));
    }

    @Test
    public void rxRequestToBucketNotServedFailsWithNoSuchBucket() throws Exception {
        // ignoreElements drops the items, and the Completable's blockingGet returns the error
        // instead of throwing it.
        Throwable error = Oss.init().setBucketName("other-bucket").rxRequest("avatar", Oss.file("abc")).ignoreElements().blockingGet();

        assertEquals("NoSuchBucket", ((ServiceException) error).getErrorCode());
    }

    @Test
    public void rxRequestCallbackEmitsOnlyTheCallbackBody() throws Exception {
        List<String> items = Oss.init().rxRequestCallback("avatar", Oss.file("abc"), Oss.callbackParam()).toList().blockingGet();

        // Only the callback body is emitted, with no task, progress or URL before it.
        assertEquals(1, items.size());
        assertTrue(items.get(0), items.get(0).matches("\\{\"received\":\"bucket=" + Oss.BUCKET + "&object=" + KEY + "&size=3\"}"));
    }
}
