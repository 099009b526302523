/*
 * Implements a JMS map message whose body is one PropertyMap of named, typed entries. Every getter
 * and setter hands off to that map while holding the message's monitor, so concurrent callers
 * change entries one at a time. The body travels through data streams in the map's own encoding,
 * is shown as XML under "mapbody", and on cloning is filled entry by entry into a fresh instance
 * built by makeSelf. clearBody resets the base-class state before it empties the map.
 */
package com.dorbevel.server.jms;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.MapMessage;

public final class DorbevelMapMessage extends DorbevelMessage implements MapMessage {
    DorbevelMapMessage() throws JMSException {
    }

    /**
     * Renders the entries through the base class's property XML writer under the "mapbody" label.
     */
    protected final void xmlBody(PrintWriter out) {
        xmlProperties(out, "mapbody", m_data);
    }

    /**
     * The body bytes are just the map's encoding, so readBodyFrom must read back exactly what this
     * writes.
     */
    protected final void writeBodyTo(DataOutput dout) throws IOException {
        m_data.writeTo(dout);
    }

    /**
     * Fills the existing map from the stream, so entries read here are added to whatever the map
     * already holds.
     */
    protected final void readBodyFrom(DataInput dinp) throws IOException {
        m_data.readFrom(dinp);
    }

    public synchronized boolean getBoolean(String key) throws JMSException {
        return m_data.getBoolean(key);
    }

    public synchronized byte getByte(String key) throws JMSException {
        return m_data.getByte(key);
    }

    public synchronized byte[] getBytes(String key) throws JMSException {
        return m_data.getBytes(key);
    }

    public synchronized char getChar(String key) throws JMSException {
        return m_data.getChar(key);
    }

    public synchronized double getDouble(String key) throws JMSException {
        return m_data.getDouble(key);
    }

    public synchronized float getFloat(String key) throws JMSException {
        return m_data.getFloat(key);
    }

    public synchronized int getInt(String key) throws JMSException {
        return m_data.getInt(key);
    }

    public synchronized long getLong(String key) throws JMSException {
        return m_data.getLong(key);
    }

    public synchronized Object getObject(String key) throws JMSException {
        return m_data.getObject(key);
    }

    public synchronized short getShort(String key) throws JMSException {
        return m_data.getShort(key);
    }

    public synchronized String getString(String key) throws JMSException {
        return m_data.getString(key);
    }

    /**
     * The enumeration comes straight from the map and lists the names of the entries present when
     * it is created.
     */
    public synchronized Enumeration getMapNames() throws JMSException {
        return m_data.getMapNames();
    }

    public synchronized boolean itemExists(String key) throws JMSException {
        return m_data.itemExists(key);
    }

    public synchronized void setBoolean(String key, boolean val) throws JMSException {
        m_data.setBoolean(key, val);
    }

    public synchronized void setByte(String key, byte val) throws JMSException {
        m_data.setByte(key, val);
    }

    public synchronized void setBytes(String key, byte[] val) throws JMSException {
        m_data.setBytes(key, val);
    }

    public synchronized void setBytes(String key, byte[] val, int off, int len) throws JMSException {
        m_data.setBytes(key, val, off, len);
    }

    public synchronized void setChar(String key, char val) throws JMSException {
        m_data.setChar(key, val);
    }

    public synchronized void setDouble(String key, double val) throws JMSException {
        m_data.setDouble(key, val);
    }

    public synchronized void setFloat(String key, float val) throws JMSException {
        m_data.setFloat(key, val);
    }

    public synchronized void setInt(String key, int val) throws JMSException {
        m_data.setInt(key, val);
    }

    public synchronized void setLong(String key, long val) throws JMSException {
        m_data.setLong(key, val);
    }

    public synchronized void setObject(String key, Object val) throws JMSException {
        // assertWriteable is checked before the map is touched, so a rejected call leaves the
        // entries unchanged.
        assertWriteable();
        m_data.setObject(key, val);
    }

    public synchronized void setShort(String key, short val) throws JMSException {
        m_data.setShort(key, val);
    }

    public synchronized void setString(String key, String val) throws JMSException {
        m_data.setString(key, val);
    }

    public synchronized void clearBody() throws JMSException {
        // The base-class body state is reset first and then the map is emptied, so getMapNames
        // returns no names afterward.
        super.clearBody();
        m_data.clear();
    }

    public int getTypeID() {
        // A fixed type ID for this message kind, reported by every instance.
        return 2;
    }

    /**
     * Gives the base clone path a new, empty instance, whose map cloneBody then fills.
     */
    protected DorbevelMessage makeSelf() throws JMSException {
        return new DorbevelMapMessage();
    }

    /**
     * The cast assumes ret was produced by makeSelf, which returns an DorbevelMapMessage. Entries
     * are copied into the new instance's own map, so the two messages do not share one.
     */
    protected synchronized void cloneBody(DorbevelMessage ret) throws JMSException {
        m_data.copyInto(((DorbevelMapMessage) ret).m_data);
    }

    /**
     * Each message owns one map, built with the message as its owner. Because the field is final,
     * cloning fills the target's own map and never swaps in this one.
     */
    private final PropertyMap m_data = new PropertyMap(this, false);

    // for serialization
    static final long serialVersionUID = -7717377874103668554L;
}
