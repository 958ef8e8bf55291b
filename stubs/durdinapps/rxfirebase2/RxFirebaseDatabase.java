// Stand-in for RxFirebase's RxFirebaseDatabase (com.github.FrangSierra:RxFirebase, not served on Maven Central):
// RxJava 2 streams over the Firebase database stand-in. Cancelling a stream removes its listener.
package durdinapps.rxfirebase2;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.functions.Function;

/**
 * In all three streams a cancelled listener reaches the subscriber as a plain Exception that holds
 * only the error message. RxFirebase instead wraps the DatabaseError in its own
 * RxFirebaseDataException, so code running against this stub cannot read the database error code
 * from the failure.
 */
public class RxFirebaseDatabase {

    /** The value once, as T; completes empty when the location holds nothing. */
    public static <T> Maybe<T> observeSingleValueEvent(DatabaseReference query, Class<T> clazz) {
        return Maybe.create(emitter -> query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.getValue() == null) {
                    emitter.onComplete();
                } else {
                    emitter.onSuccess(snapshot.getValue(clazz));
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                emitter.onError(new Exception(error.getMessage()));
            }
        }));
    }

    /** The value now and after every change, mapped to T. */
    public static <T> Flowable<T> observeValueEvent(DatabaseReference query, Function<? super DataSnapshot, ? extends T> mapper) {
        return Flowable.create(emitter -> {
            ValueEventListener listener = query.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    try {
                        emitter.onNext(mapper.apply(snapshot));
                    } catch (Exception e) {
                        emitter.onError(e);
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    emitter.onError(new Exception(error.getMessage()));
                }
            });
            emitter.setCancellable(() -> query.removeEventListener(listener));
        }, BackpressureStrategy.BUFFER);
    }

    /** Every child added, changed, removed or moved, with the child's value read as T. */
    public static <T> Flowable<RxFirebaseChildEvent<T>> observeChildEvent(DatabaseReference query, Class<T> clazz) {
        return Flowable.create(emitter -> {
            ChildEventListener listener = query.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                    emitter.onNext(new RxFirebaseChildEvent<>(snapshot.getKey(), snapshot.getValue(clazz), previousChildName, RxFirebaseChildEvent.EventType.ADDED));
                }

                @Override
                public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                    emitter.onNext(new RxFirebaseChildEvent<>(snapshot.getKey(), snapshot.getValue(clazz), previousChildName, RxFirebaseChildEvent.EventType.CHANGED));
                }

                @Override
                public void onChildRemoved(DataSnapshot snapshot) {
                    emitter.onNext(new RxFirebaseChildEvent<>(snapshot.getKey(), snapshot.getValue(clazz), null, RxFirebaseChildEvent.EventType.REMOVED));
                }

                @Override
                public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
                    emitter.onNext(new RxFirebaseChildEvent<>(snapshot.getKey(), snapshot.getValue(clazz), previousChildName, RxFirebaseChildEvent.EventType.MOVED));
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    emitter.onError(new Exception(error.getMessage()));
                }
            });
            emitter.setCancellable(() -> query.removeEventListener(listener));
        }, BackpressureStrategy.BUFFER);
    }
}
