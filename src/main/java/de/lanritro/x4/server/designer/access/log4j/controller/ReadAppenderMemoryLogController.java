/*
 * Turns the entries held by LogRepository.INSTANCE into LogLine beans for display, capped at the
 * repository's maximum line count. A single eagerly created instance owns one DatatypeFactory.
 * getAllLogLines walks the entries from newest to oldest and calls setTimestamp on each, which
 * turns the entry's millisecond timestamp into an XML calendar.
 */
package de.lanritro.x4.server.designer.access.log4j.controller;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import de.lanritro.log4j.memoryappender.LogEntry;
import de.lanritro.log4j.memoryappender.LogRepository;
import de.lanritro.x4.server.shared.log4j.LogLine;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

public class ReadAppenderMemoryLogController {
	public static final ReadAppenderMemoryLogController INSTANCE = new ReadAppenderMemoryLogController();

	private DatatypeFactory datatypeFactory;

	/**
	 * A missing DatatypeFactory implementation is rethrown unchecked, so creating INSTANCE fails
	 * instead of leaving the factory null.
	 */
	private ReadAppenderMemoryLogController() {
		try {
			datatypeFactory = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			throw new RuntimeException(e);
		}
	}

	public List<LogLine> getAllLogLines() {
		List<LogLine> lines = new LinkedList<LogLine>();
		int currentLines = 0;

		// walk from newest to oldest until the configured line limit is reached
		Iterator<LogEntry> currentEntries = new LinkedList<LogEntry>(LogRepository.INSTANCE.getLogEntries())
				.descendingIterator();
		while (currentEntries.hasNext()) {
			LogEntry entry = currentEntries.next();

			LogLine log = new LogLine();
			log.setLog(entry.toString());
			setTimestamp(entry, log);

			// Inserting at the front while walking backwards leaves the result ordered oldest to
			// newest. The line is added before the limit check, so the entry that crosses the
			// limit still appears in trimmed form.
			lines.add(0, log);
			if (currentLines + entry.getNumberLines() > LogRepository.INSTANCE.getMaxNumberOfLines()) {
				// keep only the last lines of the oldest entry that still fit into the limit
				List<String> parts = Splitter.on('\n').splitToList(log.getLog());
				// Example: with a limit of 10, 8 lines already counted and an entry of 5 lines,
				// skipLines = 5 - (10 - 8) = 3, so only its last 2 lines remain and the loop ends.
				// An entry that reaches the limit exactly is kept whole.
				int skipLines = entry.getNumberLines()
						- (LogRepository.INSTANCE.getMaxNumberOfLines() - currentLines);
				log.setLog(Joiner.on('\n').join(parts.stream().skip(skipLines).iterator()));
				break;
			}

			currentLines += entry.getNumberLines();
		}
		return lines;
	}

	private void setTimestamp(LogEntry entry, LogLine log) {
		GregorianCalendar c = new GregorianCalendar();
		c.setTime(new Date(entry.getTimeStamp()));
		log.setTimestamp(datatypeFactory.newXMLGregorianCalendar(c));
	}
}
