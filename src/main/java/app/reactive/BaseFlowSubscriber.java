package app.reactive;

import io.reactivex.FlowableSubscriber;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.fuseable.QueueSubscription;
import io.reactivex.plugins.RxJavaPlugins;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import io.reactivex.internal.subscriptions.SubscriptionHelper;

/**
 * Sits between an upstream and a plain downstream Subscriber and hands itself down as the
 * subscription. The done flag lets at most one terminal signal through.
 */
public abstract class BaseFlowSubscriber implements FlowableSubscriber, QueueSubscription {
    protected final Subscriber downstream;

    protected QueueSubscription queue;

    protected Subscription upstream;

    protected boolean done;

    protected int sourceMode;

    /**
     * Wraps the given downstream subscriber.
     *
     * @param downstream the downstream subscriber, not null (not verified)
     */
    public BaseFlowSubscriber(Subscriber downstream) {
        this.downstream = downstream;
    }

    @Override
    public void onError(Throwable t) {
        // Valid onError signal, pass to actual.
        if (done) {
            RxJavaPlugins.onError(t);
            return;
        }
        done = true;
        downstream.onError(t);
    }

    @Override
    public void onComplete() {
        // A completion after termination is dropped silently.
        if (done) {
            return;
        }
        done = true;
        downstream.onComplete();
    }

    @Override
    public void cancel() {
        upstream.cancel();
    }

    @Override
    public void clear() {
        queue.clear();
    }

    @Override
    public final void onSubscribe(Subscription s) {
        // Validate the subscription, and if valid, interact with it as appropriate.
        if (SubscriptionHelper.validate(upstream, s)) {
            // Assign the subscription to the field.
            upstream = s;

            // queue stays null when the upstream is not a QueueSubscription. clear and isEmpty
            // rely on it being set.
            if (s instanceof QueueSubscription) {
                queue = (QueueSubscription) s;
            }

            // Subclasses return false to withhold onSubscribe from downstream. afterSubscribe runs
            // only after downstream has received it.
            if (beforeDownstream()) {
                // Notify it we are done setting up.
                downstream.onSubscribe(this);
                afterSubscribe();
            }
        }
    }

    protected void afterSubscribe() {
    }

    @Override
    public void request(long n) {
        upstream.request(n);
    }

    // Whether the downstream should be handed this subscription on subscribe.
    protected boolean beforeDownstream() {
        return true;
    }

    // Cancels the upstream and signals the given failure downstream.
    protected final void fail(Throwable t) {
        // Fatal errors are rethrown before the upstream is cancelled.
        Exceptions.throwIfFatal(t);
        upstream.cancel();
        onError(t);
    }

    @Override
    public boolean isEmpty() {
        return queue.isEmpty();
    }

    @Override
    public final boolean offer(Object t) {
        // Values arrive only through onNext; offer is not supported.
        throw new UnsupportedOperationException("Should not be called!");
    }
}
