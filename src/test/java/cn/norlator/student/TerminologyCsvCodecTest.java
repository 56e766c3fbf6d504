package cn.norlator.student;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.jupiter.api.Test;

class TerminologyCsvCodecTest {
    @Test
    void cellsRoundTripThroughQuoting() {
        List<String> cells = List.of("cash flow", "现金流, 流量", "say \"hi\"", "", "plain");
        String line = String.join(",", cells.stream().map(TerminologyCsvCodec::csvCell).toList());
        assertEquals("cash flow,\"现金流, 流量\",\"say \"\"hi\"\"\",,plain", line);
        assertEquals(cells, TerminologyCsvCodec.parseCsvLine(line));
        assertEquals("", TerminologyCsvCodec.csvCell(null));
        assertEquals("\"a\nb\"", TerminologyCsvCodec.csvCell("a\nb"));
        assertEquals(List.of("a", ""), TerminologyCsvCodec.parseCsvLine("a,"));
    }

    @Test
    void decodingDropsTheBomAndFallsBackToGb18030() {
        assertEquals("source_term\r\n债券", TerminologyCsvCodec.decodeTerminologyCsv(
                ("\uFEFFsource_term\r\n债券").getBytes(StandardCharsets.UTF_8)));
        assertEquals("cash flow,现金流", TerminologyCsvCodec.decodeTerminologyCsv("cash flow,现金流".getBytes(Charset.forName("GB18030"))));
    }
}
