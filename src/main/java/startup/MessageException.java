/*
 * A checked exception whose public constructor requires a non-empty detail message; the protected
 * one takes none.
 */
package startup;

import com.google.android.gms.common.internal.Preconditions;

public class MessageException extends Exception {
    protected MessageException() {

	}
    public MessageException(String str) {
        super(Preconditions.checkNotEmpty(str, "Detail message must not be empty"));
    }
}
