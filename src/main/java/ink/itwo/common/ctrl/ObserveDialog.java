package ink.itwo.common.ctrl;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

/**
 * A DialogFragment whose result is observed: start shows it and returns what it emits through
 * dialogEmitter.
 *
 * @param <T>         what the dialog emits
 * @param <MActivity> the FragmentActivity it is shown on
 */
public abstract class ObserveDialog<T, MActivity extends Context> extends DialogFragment {
    protected ObservableEmitter<T> dialogEmitter;
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;

    public abstract int intLayoutId();

    public abstract void convertView(View view);

    /**
     * Shows the dialog on the activity when subscribed to, on the main thread.
     */
    public Observable<T> start(MActivity activity) {
        return Observable.create(emitter -> {
            dialogEmitter = emitter;
            show(((FragmentActivity) activity).getSupportFragmentManager(), getClass().getName());
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(intLayoutId(), container, false);
        convertView(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setLayout(width, height);
    }

    public ObserveDialog<T, MActivity> setWidth(int width) {
        this.width = width;
        return this;
    }

    public ObserveDialog<T, MActivity> setHeight(int height) {
        this.height = height;
        return this;
    }
}
