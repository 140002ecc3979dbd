// Stand-in for the narrative journal client: create(...) makes one journal entry and send() sends
// it. It logs (android.util.Log) the entry and sends nothing.
package journal;

import android.content.Context;
import android.util.Log;

public class JournalEntry {
    private final String entry;

    private JournalEntry(String entry) {
        this.entry = entry;
    }

    public static JournalEntry create(Context context, String account, String journal, String narrative, String apiKey, boolean async) {
        return new JournalEntry(account + "/" + journal + ": " + narrative);
    }

    public void send() {
        Log.i("Journal", entry);
    }
}
