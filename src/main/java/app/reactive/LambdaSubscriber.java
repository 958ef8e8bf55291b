/*
 * Adapts four callbacks into a Flowable subscriber that is also its own Subscription and
 * Disposable. The upstream Subscription is stored in the inherited AtomicReference. Replacing it
 * with SubscriptionHelper.CANCELLED marks the subscriber as terminated or disposed, and each
 * terminal signal checks that marker first. Requests and cancellation are forwarded to whatever
 * the reference holds.
 */
package app.reactive;

import io.reactivex.FlowableSubscriber;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;
import org.reactivestreams.Subscription;
import io.reactivex.internal.subscriptions.SubscriptionHelper;

import java.util.concurrent.atomic.AtomicReference;

public final class LambdaSubscriber
        extends AtomicReference<Object>
        implements FlowableSubscriber, Subscription, Disposable {
    final Consumer onError;
    final Consumer onNext;
    final Action onComplete;
    final Consumer onSubscribe;

    public LambdaSubscriber(Consumer onNext, Consumer onError, Action onComplete, Consumer onSubscribe) {
        this.onNext = onNext;
        this.onError = onError;
        this.onComplete = onComplete;
        this.onSubscribe = onSubscribe;
    }

    @Override
    public void onError(Throwable error) {
        Object object = get();
        if (object != SubscriptionHelper.CANCELLED
        ) {
            // The marker is set before the callback runs, so if the callback re-enters onError or
            // onComplete it sees CANCELLED and is not run twice. A failing callback is reported to
            // RxJavaPlugins together with the original error.
            lazySet(SubscriptionHelper.CANCELLED);
            try {
                onError.accept(error);
            } catch (Throwable e) {
                Exceptions.throwIfFatal(e);
                RxJavaPlugins.onError(new CompositeException(error, e));
            }
        } else {
            RxJavaPlugins.onError(error);
        }
    }

    @Override
    public void onComplete() {
        Object object = get();
        if (object != SubscriptionHelper.CANCELLED) {
            lazySet(SubscriptionHelper.CANCELLED);
            try {
                onComplete.run();
            } catch (Throwable error) {
                Exceptions.throwIfFatal(error);
                RxJavaPlugins.onError(error);
            }
        }
    }

    @Override
    public void onNext(Object o) {
        if (!isDisposed()) {
            try {
                onNext.accept(o);
            } catch (Throwable error) {
                // The upstream is cancelled before the callback failure is routed into onError, so
                // no more items are delivered.
                Exceptions.throwIfFatal(error);
                ((Subscription) get()).cancel();
                onError(error);
            }
        }
    }

    @Override
    public void cancel() {
        SubscriptionHelper.cancel(this);
    }

    @Override
    public void onSubscribe(Subscription s) {
        if (SubscriptionHelper.setOnce(this, s)) {
            try {
                // The onSubscribe callback receives this object, and no items arrive until
                // something calls request on it. setOnce accepts only the first subscription.
                onSubscribe.accept(this);
            } catch (Throwable error) {
                Exceptions.throwIfFatal(error);
                s.cancel();
                onError(error);
            }
        }
    }

    @Override
    public void dispose() {
        cancel();
    }

    public boolean isDisposed() {
        return get() == SubscriptionHelper.CANCELLED;
    }

    /**
     * After disposal the reference holds CANCELLED, which SubscriptionHelper implements as a
     * Subscription, so the cast still succeeds.
     */
    @Override
    public void request(long n) {
        ((Subscription) get()).request(n);
    }
}
