/*
 * Callbacks a view makes during an upload and on a delete tap: URL on success, server callback
 * body, progress percent, failure and clear. SimpleOSSImageListener leaves all of them empty, so
 * callers override only what they need.
 */
package ink.itwo.alioss.upIv;

import com.alibaba.sdk.android.oss.model.PutObjectRequest;

public interface OSSImageViewListener {

    void onSuccess(String fileUrl);

    void onServerCallback(String callback);

    void onProgress(double pct);

    void onFailure(PutObjectRequest request, Exception exception);

    void clear();

    class SimpleOSSImageListener implements OSSImageViewListener {

        @Override
        public void clear() {

        }

        @Override
        public void onSuccess(String fileUrl) {

        }

        @Override
        public void onServerCallback(String callback) {

        }

        @Override
        public void onProgress(double pct) {

        }

        @Override
        public void onFailure(PutObjectRequest request, Exception exception) {

        }
    }
}
