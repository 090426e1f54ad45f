/*
 * Exposes opencsv's CSVWriter in this package with only its five-argument constructor, so every
 * caller sets all five options.
 */
package com.obbetia.android.connect.freshroom.database;

import java.io.Writer;

/**
 * The CSV writer of the export, opencsv's writer with the separator, quote, escape and line end
 * chosen by the caller.
 */
public class CSVWriter extends com.opencsv.CSVWriter {

    public CSVWriter(Writer writer, char separator, char quoteChar, char escapeChar, String lineEnd) {
        super(writer, separator, quoteChar, escapeChar, lineEnd);
    }
}
