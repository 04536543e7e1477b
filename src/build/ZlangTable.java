import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.DeflaterOutputStream;

/**
 * Build step: turns a string table source (lines "id=text", ids from 1000 up, '#' comments) into
 * the .zlang table that LocalStrings reads: a zlib stream of a two-byte big-endian count, then
 * each entry from id 1000 up in UTF-16BE, ended by a tab. An id the source lacks is an empty
 * entry. The text's escapes (\n, \b, \\) are written as they stand; LocalStrings reads them.
 * Usage: java ZlangTable.java SOURCE TARGET
 */
public class ZlangTable {
    public static void main(String[] args) throws IOException {
        TreeMap<Integer, String> entries = new TreeMap<>();
        List<String> lines = Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8);
        for (String line : lines) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            int equals = line.indexOf('=');
            int id = Integer.parseInt(line.substring(0, equals).trim());
            if (id < 1000 || entries.put(id, line.substring(equals + 1)) != null) {
                throw new IOException("id below 1000 or given twice: " + line);
            }
        }
        int count = entries.isEmpty() ? 0 : entries.lastKey() - 999;
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(table);
        out.writeShort(count);
        for (int i = 0; i < count; i++) {
            out.writeChars(entries.getOrDefault(1000 + i, ""));
            out.writeChar('\t');
        }
        Files.createDirectories(Paths.get(args[1]).toAbsolutePath().getParent());
        try (DeflaterOutputStream zlib = new DeflaterOutputStream(new FileOutputStream(args[1]))) {
            table.writeTo(zlib);
        }
    }
}
