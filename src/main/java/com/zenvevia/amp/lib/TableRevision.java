/*
 * An immutable pair of a table or service name and its revision number. toString joins them as
 * name=number, for example Items=12.
 */
package com.zenvevia.amp.lib;

/**
 * The highest revision known for one table (or service), as recorded locally or reported by the server.
 */
public class TableRevision {
	private final String tableName;
	private final int revisionNumber;

	public TableRevision(String tableName, int revisionNumber) {
		this.tableName = tableName;
		this.revisionNumber = revisionNumber;
	}

	public String getTableName() {
		return tableName;
	}

	public int getRevisionNumber() {
		return revisionNumber;
	}

	@Override
	public String toString() {
		return tableName + "=" + revisionNumber;
	}
}
