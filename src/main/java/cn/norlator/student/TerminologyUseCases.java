package cn.norlator.student;

import cn.norlator.store.TerminologyRepository;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** 术语保存、筛选与 CSV 导入导出应用服务边界。 */
final class TerminologyUseCases {
	private final TerminologyRepository terminology;

	TerminologyUseCases(TerminologyRepository terminology) {
		this.terminology = terminology;
	}

	List<TerminologyRepository.Entry> entries() {
		return terminology.list();
	}

	List<TerminologyRepository.Entry> search(String keyword, String domain, String status) {
		return terminology.search(keyword, domain, status);
	}

	void save(String id, String source, String target, String domain, boolean enabled) {
		terminology.save(id, source, target, domain, enabled);
	}

	void save(String id, String source, String target, String domain, String status, String note) {
		terminology.save(id, source, target, domain, status, note);
	}

	void setStatus(List<String> ids, String status) {
		terminology.setStatus(ids, status);
	}

	void exportCsv(Path path) throws Exception {
		// The leading BOM lets spreadsheet tools detect UTF-8, and CRLF row ends match common CSV
		// readers; hit_count is written as a bare number because it never needs quoting.
		StringBuilder csv = new StringBuilder("\uFEFF")
				.append("source_term,target_term,domain,status,note,source,hit_count\r\n");
		for (TerminologyRepository.Entry e : terminology.list()) {
			csv.append(TerminologyCsvCodec.csvCell(e.sourceTerm())).append(',')
					.append(TerminologyCsvCodec.csvCell(e.targetTerm())).append(',')
					.append(TerminologyCsvCodec.csvCell(e.domain())).append(',')
					.append(TerminologyCsvCodec.csvCell(e.status())).append(',')
					.append(TerminologyCsvCodec.csvCell(e.note())).append(',')
					.append(TerminologyCsvCodec.csvCell(e.sourceLabel())).append(',')
					.append(e.hitCount()).append("\r\n");
		}
		Files.writeString(path, csv, StandardCharsets.UTF_8);
	}

	/**
	 * Returns how many rows were saved, not how many lines were read.
	 */
	int importCsv(Path path) throws Exception {
		String imported = TerminologyCsvCodec.decodeTerminologyCsv(Files.readAllBytes(path));
		// Records split on line breaks outside quoted cells, keeping trailing empty lines so row
		// positions stay stable; such lines are skipped below because they yield fewer than four cells.
		List<String> lines = splitRecords(imported);
		int count = 0;
		// The first line is the header row.
		for (int i = lines.isEmpty() ? 0 : 1; i < lines.size(); i++) {
			List<String> cells = TerminologyCsvCodec.parseCsvLine(lines.get(i));
			// Rows need at least source, target, domain and status; blank terms or terms over 120
			// characters are dropped silently and not counted.
			if (cells.size() < 4 || cells.get(0).isBlank() || cells.get(1).isBlank()
					|| cells.get(0).length() > 120 || cells.get(1).length() > 120) {
				continue;
			}
			// Unknown domains fall back to CUSTOM and unknown statuses to SUGGESTED instead of
			// rejecting the row.
			String domain = TerminologyRepository.DOMAINS.contains(cells.get(2)) ? cells.get(2) : "CUSTOM";
			String status = TerminologyRepository.STATUSES.contains(cells.get(3)) ? cells.get(3) : "SUGGESTED";
			// A null id saves every imported row as a new entry, so importing the same file twice
			// adds duplicates; the note is optional and defaults to empty.
			terminology.save(null, cells.get(0), cells.get(1), domain, status, cells.size() > 4 ? cells.get(4) : "");
			count++;
		}
		return count;
	}

	private static List<String> splitRecords(String text) {
		List<String> records = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"') {
				quoted = !quoted;
			}
			if (!quoted && (c == '\r' || c == '\n' || "\u000B\f\u0085\u2028\u2029".indexOf(c) >= 0)) {
				records.add(current.toString());
				current.setLength(0);
				if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
					i++;
				}
			} else {
				current.append(c);
			}
		}
		records.add(current.toString());
		return records;
	}
}
