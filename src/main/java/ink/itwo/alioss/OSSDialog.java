/*
 * Shows a small dialog that uploads one file when opened, displays progress and hands the
 * resulting object URL to dialogEmitter before dismissing itself. newInstance stores the catalog
 * and path as arguments, and onCreate reads them back. convertView schedules the upload, and
 * onDestroyView drops the subscription.
 */
package ink.itwo.alioss;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;

import ink.itwo.common.ctrl.ObserveDialog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class OSSDialog<MActivity extends Context> extends ObserveDialog<String, MActivity> {

    private String catalog;
    private String filePath;
    private OSSAsyncTask ossAsyncTask;
    private TextView tvContent;
    private Disposable disposable;

    /**
     * Values travel in the arguments Bundle rather than in fields, so onCreate can read them back
     * when the framework recreates the dialog.
     */
    public static OSSDialog newInstance(String catalog, String filePath) {
        final Bundle args = new Bundle();
        final OSSDialog fragment = new OSSDialog();
        args.putString("catalog", catalog);
        args.putString("filePath", filePath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle bundle = getArguments();
        if (bundle == null) return;
        catalog = bundle.getString("catalog");
        filePath = bundle.getString("filePath");
    }

    @Override
    public int intLayoutId() {
        return R.layout.dialog_oss;
    }

    @Override
    public void convertView(View view) {
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT).setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        tvContent = view.findViewById(R.id.content);
        // Posting defers the upload to the view's message queue, so it starts after convertView
        // has returned.
        tvContent.post(() -> up());
    }

    private void up() {
        disposable = AliOSSHelper.getInstance().rxRequest(catalog, filePath)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Object o) -> {
                    // Progress is shown as given with a % sign appended; the OSSAsyncTask emission
                    // matches neither branch and is ignored.
                    if (o instanceof Double) {
                        tvContent.setText(String.valueOf(o) + "%");
                    }
                    // The first String is the object URL, so that is the value handed on before
                    // the dialog completes and dismisses.
                    if (o instanceof String) {
                        dialogEmitter.onNext((String) o);
                        dialogEmitter.onComplete();
                        dismiss();
                    }
                }, throwable -> {
                    dialogEmitter.onError(throwable);
                    dialogEmitter.onComplete();
                    dismiss();
                });
    }

    @Override
    public void onDestroyView() {
        // Stops UI updates once the view is gone; the upload itself keeps running, because
        // disposing does not cancel it.
        if (disposable != null) disposable.dispose();
        super.onDestroyView();
    }

    public void setContent(String content) {
        if (tvContent != null) tvContent.setText(content);
    }
}
