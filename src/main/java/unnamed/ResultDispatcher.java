package unnamed;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultCallerKt;

import kotlin.jvm.functions.Function1;

/**
 * Forwards an activity result together with the captured callback.
 * The kind selects which handler of ActivityResultCallerKt receives it:
 *   case 0 -> a(...)
 *   otherwise -> b(...)
 */
public final class ResultDispatcher implements ActivityResultCallback {
    public final int kind;
    public final Function1 callback;

    /**
     * A kind of 0 routes results to a. Any other value, including a negative one, routes to b.
     */
    public ResultDispatcher(int contractIndex, Function1 callback) {
        this.kind = contractIndex;
        this.callback = callback;
    }

    @Override
    public final void onActivityResult(Object result) {
        int kind = this.kind;
        Function1 fn = this.callback;
        // Both branches get the same callback; only the receiving handler differs.
        switch (kind) {
            case 0:
                ActivityResultCallerKt.a(fn, result);
                break;
            default:
                ActivityResultCallerKt.b(fn, result);
                break;
        }
    }
}
