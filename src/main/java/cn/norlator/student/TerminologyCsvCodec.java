package cn.norlator.student;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The CSV rules of the terminology import and export (RFC 4180 quoting). */
final class TerminologyCsvCodec {
    private TerminologyCsvCodec() {
    }

    /** Splits one line into cells; a quoted cell may hold commas, and "" inside it stands for one quote. */
    static List<String> parseCsvLine(String line) {
        List<String> cells = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (quoted) {
                if (ch != '"') cell.append(ch);
                else if (i + 1 < line.length() && line.charAt(i + 1) == '"') cell.append(line.charAt(++i));
                else quoted = false;
            } else if (ch == '"') {
                quoted = true;
            } else if (ch == ',') {
                cells.add(cell.toString());
                cell.setLength(0);
            } else {
                cell.append(ch);
            }
        }
        // The last cell is always added, so a trailing comma yields a trailing empty cell.
        cells.add(cell.toString());
        return cells;
    }

    /**
     * UTF-8 with or without a byte-order mark; a file that is not valid UTF-8 is read as GB18030,
     * the encoding Chinese spreadsheet programs save CSV in.
     */
    static String decodeTerminologyCsv(byte[] bytes) {
        String text;
        try {
            // A fresh decoder reports malformed bytes instead of replacing them, which is what
            // sends non-UTF-8 files to the fallback.
            text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException notUtf8) {
            text = new String(bytes, Charset.forName("GB18030"));
        }
        // The mark is dropped whichever charset decoded the text.
        return text.startsWith("\uFEFF") ? text.substring(1) : text;
    }

    /** Quotes a cell only when it holds a comma, quote or line break; null is an empty cell. */
    static String csvCell(String value) {
        // Null and empty export the same, so they read back as empty.
        if (value == null) return "";
        return value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")
                ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
    }
}
