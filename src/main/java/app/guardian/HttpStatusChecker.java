/*
 * Turns a non-2xx HTTP status into an exception whose message joins the operation and the status.
 * For example, 404 for "sync" gives "sync_404", while 204 passes.
 */
package app.guardian;

import kotlin.jvm.internal.Intrinsics;

public final class HttpStatusChecker {

    public static final HttpStatusChecker instance = new HttpStatusChecker();

    private HttpStatusChecker() {
    }

    // Throws unless the status is in the 2xx range.
    public final void checkHttpStatus(int status, String operation) {

        Intrinsics.checkNotNullParameter(operation, "operation");

        boolean inRange = status >= 200 && status < 300;

        if (!inRange) {

            throw new IllegalStateException(operation + "_" + status);
        }
    }
}
