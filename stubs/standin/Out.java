// Stand-in host output: every line the stand-in prints goes here (standard output, and kept for tests).
package standin;

import java.util.ArrayList;
import java.util.List;

public final class Out {
    private static final List<String> LINES = new ArrayList<>();

    private Out() {}

    public static synchronized void line(String text) {
        for (String l : String.valueOf(text).split("\n", -1)) {
            LINES.add(l);
            System.out.println(l);
        }
    }

    /** Lines printed since index {@code from}. */
    public static synchronized List<String> since(int from) {
        return new ArrayList<>(LINES.subList(Math.min(from, LINES.size()), LINES.size()));
    }

    public static synchronized int mark() {
        return LINES.size();
    }
}
