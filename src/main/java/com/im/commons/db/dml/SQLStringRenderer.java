/*
 * Shared contract for writing an SQL fragment into a buffer through an encoder.
 */
package com.im.commons.db.dml;

public interface SQLStringRenderer {

	void appendTo(StringBuilder buf, TermEncoder encoder);
}
