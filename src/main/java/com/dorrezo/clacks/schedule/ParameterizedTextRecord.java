package com.dorrezo.clacks.schedule;

import com.dorrezo.clacks.ClacksException;
import com.dorrezo.clacks.transform.StringSplitter;
import com.dorrezo.clacks.transform.Transformer;

import java.util.HashMap;
import java.util.Map;

/**
 * A line of data partitionable by a {@link Transformer}.
 * <p>
 * A parameterized record permits getting fields of a record according to a provided list. The
 * parameters of interest should be provided in a mapping of the enum used to indicate them, to
 * header string in the source file. Permutations of the schema will not break the lookup.
 * <p>
 * Lines whose field count differs from the header are rejected.
 * 
 *
 */
public class ParameterizedTextRecord<K extends Enum<K>> implements ParameterizedRecord<String, K> {

    private final Transformer splitter;
    private final Map<K, Integer> index;

    /** Columns making up the {@link GravidKey}, in order. */
    private final K[] keyCols;
    private final int nFields;
    private String rawRecord;
    /**
     * Holds the fields of the last accepted line; all null until the first write.
     */
    private String[] loadedFields;

    private final GravidKey gravidKey;
    /**
     * Scratch array refilled by each extractGravidKey call.
     */
    private final Object[] keySlice;

    /**
     * Instantiates a parameterized record.
     *
     * @param header Field headers for the record.
     * @param keyCols Columns in the key, in order.
     * @param mapping A set of mappings of columns in use to their headers.
     * @param separator The separator string.
     */
    public ParameterizedTextRecord(String[] header, K[] keyCols, Map<K, String> mapping,
            String separator) {
        splitter = new StringSplitter(separator);
        nFields = header.length;
        rawRecord = null;

        // Empty fields until the first record is written
        loadedFields = new String[nFields];
        index = new HashMap<>();
        // At least one key column is required.
        if (keyCols.length == 0) {
            throw new ClacksException("Unspecified key");
        }

        // Map each parameter to the index of the first matching header.
        for (Map.Entry<K, String> e : mapping.entrySet()) {
            for (int i = 0; i < nFields; i++) {
                if (e.getValue().equals(header[i])) {
                    index.put(e.getKey(), i);
                    break;
                }
            }
            // A mapping whose header string is absent throws, so every mapped parameter has a
            // column index.
            if (!index.containsKey(e.getKey())) {
                throw new ClacksException(String.format(
                        "Column header does not contain mapping: %s -> %s", e.getKey(), e.getValue()));
            }
        }

        this.keyCols = keyCols;
        gravidKey = new GravidCompositeKey(keyCols.length);
        keySlice = new Object[keyCols.length];
    }

    /**
     * The line is split before anything is stored, so a rejected line leaves the previous record
     * and fields in place.
     */
    @Override
    public void write(String record) {
        String[] fields = (String[]) splitter.transform(record);
        // A field count that differs from the header indicates corruption.
        if (fields.length != nFields) {
            throw new ClacksException("Malformed record");
        }

        rawRecord = record;
        loadedFields = fields;
    }

    @Override
    public String read() {
        return rawRecord;
    }

    /**
     * Parameters without a mapping give null rather than throwing.
     */
    @Override
    public String extract(K parameter) {
        if (!index.containsKey(parameter)) {
            return null;
        }
        return loadedFields[index.get(parameter)];
    }

    /**
     * Returns the same GravidKey instance on every call, overwritten with the current fields.
     * Callers must generate() to keep it past the next write.
     */
    @Override
    public GravidKey extractGravidKey() {
        for (int i = 0; i < keyCols.length; i++) {
            keySlice[i] = extract(keyCols[i]);
        }
        gravidKey.set(keySlice);
        return gravidKey;
    }
}
