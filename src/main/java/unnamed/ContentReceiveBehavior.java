package unnamed;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.OnReceiveContentViewBehavior;
import androidx.core.view.ViewCompat;

/**
 * Implementation of {@link OnReceiveContentViewBehavior} that passes the
 * received content to ViewCompat.
 */
public final class ContentReceiveBehavior implements OnReceiveContentViewBehavior {

    @Override
    public ContentInfoCompat onReceiveContent(ContentInfoCompat contentInfo) {
        // The received content is handed back to the caller unchanged.
        return contentInfo;
    }
}
