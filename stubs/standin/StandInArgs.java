// Stand-in helper: not the code of any outside service. The NAME=VALUE arguments that the stand-ins
// of this folder are started with (their secrets, or their users' passwords).
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInArgs {

    private StandInArgs() {
    }

    /** The NAME=VALUE arguments from the index given on, split at the first '=' */
    public static Map<String, String> pairs(String[] args, int from) {
        Map<String, String> values = new ConcurrentHashMap<>();
        for (int i = from; i < args.length; i++) {
            int equals = args[i].indexOf('=');
            values.put(args[i].substring(0, equals), args[i].substring(equals + 1));
        }
        return values;
    }
}
