/*
 * Plain status record: a type, book and piece ids, two messages and a value.
 */
package com.zennolia.xsrmservice;

public class XSPracticeStatus {
    public XSServiceEnums.PracticeStatusType type;
    public int    book_id;
    public int    piece_id;
    public String message;
    public String debugMessage;
    public int    value;
}
