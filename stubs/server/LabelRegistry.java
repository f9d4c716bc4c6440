// Part of the server stand-in: the registry of labels (data/labels.tsv) that decides each label's result.
package server;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class LabelRegistry {

    /** One label's entry; a label that is not registered is COUNTERFEIT, with no URLs. */
    static final class Entry {
        final String id;
        final String result;
        final String campaignUrl;
        final String resultUrl;
        final List<String> incidentSections;

        Entry(String id, String result, String campaignUrl, String resultUrl, List<String> incidentSections) {
            this.id = id;
            this.result = result;
            this.campaignUrl = campaignUrl;
            this.resultUrl = resultUrl;
            this.incidentSections = incidentSections;
        }
    }

    private final Map<String, Entry> entries = new LinkedHashMap<>();

    LabelRegistry(Path file) throws IOException {
        for (String[] f : StubServer.rows(file, 5)) {
            List<String> sections = f[4].equals("-") ? Collections.emptyList() : new ArrayList<>(Arrays.asList(f[4].split(",")));
            entries.put(f[0].toLowerCase(), new Entry(f[0].toLowerCase(), f[1], orNull(f[2]), orNull(f[3]), sections));
        }
    }

    Entry lookup(String id) {
        String key = id == null ? "" : id.trim().toLowerCase();
        Entry entry = entries.get(key);
        return entry != null ? entry : new Entry(key, "COUNTERFEIT", null, null, Collections.emptyList());
    }

    /** The entry as a JSON object: id, result, campaignUrl, resultUrl, incidentSections. */
    static String toJson(Entry e) {
        StringBuilder sections = new StringBuilder("[");
        for (String s : e.incidentSections) {
            if (sections.length() > 1) {
                sections.append(',');
            }
            sections.append(StubServer.json(s));
        }
        sections.append(']');
        return "{\"id\":" + StubServer.json(e.id) + ",\"result\":" + StubServer.json(e.result)
                + ",\"campaignUrl\":" + StubServer.json(e.campaignUrl) + ",\"resultUrl\":" + StubServer.json(e.resultUrl)
                + ",\"incidentSections\":" + sections + "}";
    }

    private static String orNull(String value) {
        return value == null || value.equals("-") ? null : value;
    }
}
