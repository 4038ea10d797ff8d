// Stand-in for the RongCloud IM SDK (io.rong.imlib), which no reachable registry serves:
// body of a message.
package io.rong.imlib.model;

import java.util.List;

public abstract class MessageContent {
    public abstract List<String> getSearchableWord();
}
