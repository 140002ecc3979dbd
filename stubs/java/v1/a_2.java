// Stand-in for the narrative journal client, kept in the form the app calls it: b(...) makes one
// journal entry and e() sends it. It logs (android.util.Log) the entry and sends nothing.
package v1;

import android.content.Context;
import android.util.Log;

public class a_2 {
    private final String entry;

    private a_2(String entry) {
        this.entry = entry;
    }

    public static a_2 b(Context context, String account, String journal, String narrative, String apiKey, boolean async) {
        return new a_2(account + "/" + journal + ": " + narrative);
    }

    public void e() {
        Log.i("Journal", entry);
    }
}
