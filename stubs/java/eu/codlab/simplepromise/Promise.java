// Stand-in for the simplepromise library: settles once; callbacks run on setHandler's handler.
package eu.codlab.simplepromise;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import eu.codlab.simplepromise.solve.*;

public class Promise<T> {
    private static Handler sHandler;

    private List<Runnable> mCallbacks = new ArrayList<>(); // null once settled
    private T mResult;
    private Throwable mError;

    public static void setHandler(Handler handler) {
        sHandler = handler;
    }

    public Promise(PromiseSolver<T> solver) {
        solver.onCall(new Solver<T>() {
            @Override
            public void resolve(T result) {
                settle(result, null);
            }

            @Override
            public void reject(Throwable error) {
                settle(null, error);
            }
        });
    }

    private synchronized void settle(T result, Throwable error) {
        if (null == mCallbacks) return;
        mResult = result;
        mError = error;
        for (Runnable callback : mCallbacks) sHandler.post(callback);
        mCallbacks = null;
    }

    private synchronized void whenSettled(Runnable callback) {
        if (null == mCallbacks) sHandler.post(callback);
        else mCallbacks.add(callback);
    }

    public <R> Promise<R> then(final PromiseExec<T, R> exec) {
        return new Promise<>(solver -> whenSettled(() -> {
            if (null != mError) solver.reject(mError);
            else exec.onCall(mResult, solver);
        }));
    }

    public void error(final ErrorPromise onError) {
        whenSettled(() -> {
            if (null != mError) onError.onError(mError);
        });
    }
}
