package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in server's data: records (ordered Key -> value maps) grouped by kind
 * (sys, account, ep, package, card, wallet, bankcard, bank, deal, notice, affix, question ...).
 *
 * Seed file: "[kind]" starts a new record of that kind, the "Key=value" lines below it fill it
 * (split at the first '='), '#' starts a comment line, blank lines are skipped.
 */
public class State {

    /** One record. */
    public static class Rec extends LinkedHashMap<String, String> {
        /** The value, "" when absent. */
        public String s(String key) {
            String value = get(key);
            return value == null ? "" : value;
        }

        public int num(String key) {
            return Integer.parseInt(s(key).trim());
        }

        public boolean is(String key, String value) {
            return value != null && value.equals(get(key));
        }

        public Rec set(String key, Object value) {
            put(key, String.valueOf(value));
            return this;
        }

        /** A new record with these keys ("" when absent), in this order. */
        public Rec pick(String... keys) {
            Rec rec = new Rec();
            for (String key : keys) {
                rec.put(key, s(key));
            }
            return rec;
        }
    }

    private final Map<String, List<Rec>> kinds = new LinkedHashMap<>();

    /** All records of a kind (the live list). */
    public List<Rec> all(String kind) {
        return kinds.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    public List<Rec> where(String kind, String key, String value) {
        List<Rec> found = new ArrayList<>();
        for (Rec rec : all(kind)) {
            if (rec.is(key, value)) {
                found.add(rec);
            }
        }
        return found;
    }

    /** The first record of the kind with key = value, or null. */
    public Rec find(String kind, String key, String value) {
        for (Rec rec : all(kind)) {
            if (rec.is(key, value)) {
                return rec;
            }
        }
        return null;
    }

    public Rec add(String kind, Rec rec) {
        all(kind).add(rec);
        return rec;
    }

    /** The system parameters (the single sys record). */
    public Rec sys() {
        List<Rec> sys = all("sys");
        return sys.isEmpty() ? add("sys", new Rec()) : sys.get(0);
    }

    public Rec account(String accNum) {
        return find("account", "AccNum", accNum);
    }

    /** The account with this login name, phone or ID number, or null. */
    public Rec accountByName(String name) {
        for (Rec rec : all("account")) {
            if (rec.is("LoginNum", name) || rec.is("Phone", name) || rec.is("IDNo", name)) {
                return rec;
            }
        }
        return null;
    }

    public static State load(Path file) throws IOException {
        return parse(Files.readAllLines(file, StandardCharsets.UTF_8));
    }

    public static State parse(List<String> lines) {
        State state = new State();
        Rec current = null;
        int number = 0;
        for (String line : lines) {
            number++;
            String text = line.trim();
            if (text.isEmpty() || text.startsWith("#")) {
                continue;
            }
            if (text.startsWith("[") && text.endsWith("]")) {
                current = state.add(text.substring(1, text.length() - 1).trim(), new Rec());
                continue;
            }
            int eq = text.indexOf('=');
            if (current == null || eq < 0) {
                throw new IllegalArgumentException("seed line " + number + ": " + line);
            }
            current.put(text.substring(0, eq).trim(), text.substring(eq + 1).trim());
        }
        return state;
    }
}
