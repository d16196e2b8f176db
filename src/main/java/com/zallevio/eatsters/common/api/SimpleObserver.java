/*
 * Observer whose callbacks do nothing, so subclasses override only what they need. onError prints
 * the stack trace and passes the first ApiException found inside a CompositeException to
 * onApiException.
 */
package com.zallevio.eatsters.common.api;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;

public class SimpleObserver<T> implements Observer<T> {

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(T t) {

    }

    @Override
    public void onError(Throwable e) {

        e.printStackTrace();
        // Only ApiExceptions wrapped in a CompositeException reach onApiException; any other error
        // just has its stack trace printed.
        if (e instanceof CompositeException) {
            CompositeException compositeException = (CompositeException) e;

            for (Throwable throwable : compositeException.getExceptions()) {
                if (throwable instanceof ApiException) {
                    onApiException((ApiException) throwable);
                    // Stops at the first ApiException, so any later ones in the same composite are
                    // not handled.
                    return;
                }
            }
        }
    }

    @Override
    public void onComplete() {

    }

    public void onApiException(ApiException e) {

    }
}
