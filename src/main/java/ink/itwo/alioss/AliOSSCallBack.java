/*
 * Adapts the OSS SDK's put-object completion and progress callbacks into two richer abstract
 * callbacks. On success it builds the object's public URL from the request's bucket and key
 * through AliOSSHelper's shared client, and on progress it adds a percentage. Failures are only
 * written to the debug log, so subclasses override onFailure to react to them.
 */
package ink.itwo.alioss;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import ink.itwo.common.util.ILog;

/**
 * 上传回调: the SDK's completion and progress callbacks in one, with the object's URL and the
 * percentage worked out.
 */
public abstract class AliOSSCallBack implements OSSCompletedCallback<PutObjectRequest, PutObjectResult>, OSSProgressCallback<PutObjectRequest> {

    /**
     * @param url the uploaded object's public URL
     */
    public abstract void onSuccess(String url, PutObjectRequest request, PutObjectResult result);

    /**
     * @param pct percentage uploaded, 0 to 100
     */
    public abstract void onProgress(PutObjectRequest request, long currentSize, long totalSize, double pct);

    @Override
    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
        // The URL comes from the singleton's oss client, so that client must still be set when the
        // upload completes.
        String url = AliOSSHelper.getInstance().oss.presignPublicObjectURL(request.getBucketName(), request.getObjectKey());
        onSuccess(url, request, result);
    }

    @Override
    public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
        // The percentage is computed in double, for example 512 of 2048 bytes gives 25.0; a
        // totalSize of 0 gives NaN or infinity rather than an exception.
        onProgress(request, currentSize, totalSize, currentSize * 100d / totalSize);
    }

    @Override
    public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
        // Whichever exception is present is logged under tag AliOSS, and clientException is
        // preferred when both are set.
        ILog.d("AliOSS", "upload failed " + request.getObjectKey() + " : " + (clientException != null ? clientException : serviceException));
    }
}
