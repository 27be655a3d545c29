package unnamed;

import androidx.activity.result.ActivityResultCallback;

import kotlin.jvm.functions.Function1;

/**
 * Forwards an activity result to the captured callback, whatever the kind.
 */
public final class ResultDispatcher implements ActivityResultCallback {
    public final int kind;
    public final Function1 callback;

    public ResultDispatcher(int contractIndex, Function1 callback) {
        this.kind = contractIndex;
        this.callback = callback;
    }

    @Override
    public final void onActivityResult(Object result) {
        // Both branches hand the result to the same callback.
        switch (this.kind) {
            case 0:
                this.callback.invoke(result);
                break;
            default:
                this.callback.invoke(result);
                break;
        }
    }
}
