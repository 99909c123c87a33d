package ink.itwo.alioss;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.OssStub;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.RuntimeEnvironment.getApplication;

/**
 * Test helper: the stand-in of OSS and of the token server (stubs/OssStub.java), started once on a
 * free port, and the helper pointed at it.
 */
final class Oss {
    static final String BUCKET = "test-bucket";
    static File store;
    private static OssStub stub;

    static synchronized String url(String path) throws IOException {
        if (stub == null) {
            store = Files.createTempDirectory("oss").toFile();
            stub = new OssStub(0, store, BUCKET);
        }
        return "http://127.0.0.1:" + stub.getPort() + path;
    }

    /** A client from the token stand-in, as an app gets it. */
    static AliOSSHelper init() throws IOException {
        AliOSSHelper helper = AliOSSHelper.getInstance().setEndpoint(url("")).setBucketName(BUCKET);
        helper.oss = null;
        helper.initOSS(getApplication(), url("/token"));
        await(() -> helper.oss != null);
        return helper;
    }

    static String file(String content) throws IOException {
        File file = File.createTempFile("upload", ".jpg");
        Files.write(file.toPath(), content.getBytes());
        return file.getPath();
    }

    static Map<String, String> callbackParam() throws IOException {
        Map<String, String> param = new HashMap<>();
        param.put("callbackUrl", url("/callback"));
        param.put("callbackBody", "bucket=${bucket}&object=${object}&size=${size}");
        return param;
    }

    /** Runs the main looper until done holds, for 20 s at most. */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }
}
