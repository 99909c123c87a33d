/*
 * Robolectric tests of OSSDialog. The dialog is shown on a real FragmentActivity, uploads a file
 * to the local server, and must hand the URL or the error to its subscriber and then dismiss
 * itself. Oss.await keeps the main looper running while the test waits for the view and the
 * results.
 */
package ink.itwo.alioss;

import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ServiceException;

import io.reactivex.observers.TestObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OSSDialogTest {

    private OSSDialog shown(TestObserver<String> observer) throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        OSSDialog dialog = OSSDialog.newInstance("avatar", Oss.file("dialog upload"));
        // Subscribing is what shows the dialog, because ObserveDialog.start does its work inside
        // Observable.create.
        dialog.start(activity).subscribe(observer);
        return dialog;
    }

    @Test
    public void showsPercentHandsOnUrlAndDismisses() throws Exception {
        Oss.init();
        TestObserver<String> observer = new TestObserver<>();
        OSSDialog dialog = shown(observer);
        // The view exists only once the fragment transaction has run on the main looper, so the
        // test waits for it before calling findViewById.
        Oss.await(() -> dialog.getView() != null);
        TextView content = dialog.getView().findViewById(R.id.content);
        Oss.await(() -> observer.valueCount() == 1);

        // The content ends on the last percentage formatted with one decimal place, "100.0%".
        assertEquals("100.0%", content.getText().toString());
        assertTrue(observer.values().get(0).startsWith(Oss.url("/" + Oss.BUCKET + "/avatar/")));
        observer.assertComplete();
        // isAdded turns false once the dialog has dismissed itself after emitting.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void failedUploadHandsOnErrorAndDismisses() throws Exception {
        Oss.init().setBucketName("other-bucket");
        TestObserver<String> observer = new TestObserver<>();
        OSSDialog dialog = shown(observer);
        Oss.await(() -> observer.errorCount() == 1);

        assertEquals("NoSuchBucket", ((ServiceException) observer.errors().get(0)).getErrorCode());
        assertFalse(dialog.isAdded());
    }
}
