/*
 * Stores byte-array objects in one random-access file of 512-byte pages. Page 0 holds a root
 * record: the destination kind, the page size and the serialized name. Each object takes a
 * power-of-two run of pages that starts with a header of tag byte, page count, transaction number
 * and data length. The nested Buddy allocator picks the pages for a write and tracks the free
 * ones, while m_objs, m_txObj and m_objTx track stored objects and which transaction enqueued or
 * dequeued them until commit or rollback settles them. Most store operations are synchronized and
 * check the file out of a shared LRU pool for their duration, and on opening an existing file
 * recovery walks the page headers, keeps surviving objects and rebuilds the free space.
 */
package com.dorbevel.server.jms;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Implements Poolable so the shared pool can release an idle file through passivate and bring it
 * back through activate; mutable state is guarded by the instance monitor in the synchronized
 * methods.
 */
public final class ServerFile implements Poolable {
    /**
     * Maps transaction ids to the int numbers written in page headers and reports whether a number
     * was committed; when null, getTx gives -1 and isCommitted gives false.
     */
    private final TxMap       m_txMap;
    private final String      m_file;
    /**
     * Kind byte written first in the root page and compared on recovery; pp labels it, for
     * instance as queue or topic.
     */
    private final byte        m_qtDest;
    private final String      m_name;
    /**
     * When set, the instance has no backing file, and the store operations return at once with
     * null, zero or nothing.
     */
    private final boolean     m_noFile;
    /**
     * Stats noun name, the prefix plus /File.N with N taken from s_fCount; null for a no-file
     * instance.
     */
    private final String      m_dmsName;
    
    ServerFile(TxMap txMap, String pfx,
               String file, byte qtDest, String name)
        throws IOException {
        m_txMap   = txMap;
        
        m_file    = file;
        m_qtDest  = qtDest;
        m_name    = name;
        m_noFile  = JMSUtils.isNull(m_file);
        if (m_noFile == false) {
            int fCount = 0;
            // The counter bump and the pool registration both happen under the pool's monitor,
            // which also guards s_fCount, so each file gets a distinct N.
            synchronized (s_pool) {                
                fCount = ++s_fCount;
                addPool();
            }
            m_dmsName = pfx + "/File" + "." + fCount;
            JMSStats.noun (m_dmsName, "JMSPersistenceStats");

            JMSStats.state(m_dmsName, "destination", name);
            JMSStats.state(m_dmsName, "persistenceFile", m_file);
            // If opening or recovery fails, the instance is taken back out of the pool before the
            // error is rethrown, so the pool keeps no entry for a file that never opened.
            try {
                openFile();
            }
            catch (IOException ex) {
                removePool();
                throw ex;
            }
        }
        else {
            m_dmsName = null;
        }
    }

    /**
     * Passes null for every argument; m_noFile then comes from JMSUtils.isNull on the null file
     * name, and toString labels the instance by its null name.
     */
    static ServerFile getDummy() 
        throws IOException {
        return new ServerFile(null, null, null, (byte) 0, null);
    }
    
    /**
     * Command-line dump: prints the product id, then the page layout of each file argument; with
     * no arguments it prints usage and stops.
     */
    public static void main(String argv[]) {
        System.out.println(DorbevelConnectionMetaData.ID);
        if (argv.length == 0) {
            System.out.println("Usage: ServerFile < file> ...");
            return;
        }
        for (int i = 0; i < argv.length; i++)
            dumpFile(argv[i]);
    }            
    
    /**
     * Errors for one file are printed and the loop in main moves on to the next argument.
     */
    private static void dumpFile(String file) {
        System.out.println("ServerFile: " + file);
        try {
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            try {
                long len = raf.length();
                // Rounds the length up to whole pages: 1000 bytes becomes 1512, which divides to 2
                // pages, while an exact multiple such as 1024 stays at 2 pages.
                if ((len % PAGE_SIZE) != 0L)
                    len += PAGE_SIZE;
                int npages = (int) (len / (long) PAGE_SIZE);
                System.out.println("  pages=" + npages);
                dumpRoot(raf);
                dumpPages(raf, npages);
            }
            finally {
                raf.close();
            }
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
        System.out.println("");
    }

    /**
     * Reads page 0 in the layout makeRoot writes: tag byte, page size, name length, then the
     * serialized name.
     */
    private static void dumpRoot(RandomAccessFile raf) 
        throws Throwable {
        byte  qtDest = raf.readByte();
        int   pageSize = raf.readInt();
        int   nlen     = raf.readInt();
        byte  data[]   = new byte[nlen];
        raf.readFully(data);
        String name = (String) JMSUtils.toSerializable(data);
        System.out.println("  page[" + 0 + "]: " + 
                           pp(qtDest) + " " +
                           pageSize + " " +
                           nlen + " " +
                           name);
    }

    /**
     * Walks run headers from page 1 and jumps by each header's page count, so only the first page
     * of each run is read.
     */
    private static void dumpPages(RandomAccessFile raf, int npages) 
        throws Throwable {
        int i = 1;
        int plen;
        while (i < npages) {
            raf.seek((long) PAGE_SIZE * i);
            byte  magic = raf.readByte();
            plen        = raf.readInt();
            int   tx    = raf.readInt();
            int   dlen  = raf.readInt();
            System.out.println("  page[" + i + "]: " +
                               pp(magic) + " " +
                               plen + " " +
                               tx + " " +
                               dlen);
            // A page count that is not positive or runs past the end of the file is not trusted;
            // the page is shown as one free page so the walk still advances by one.
            if ((plen <= 0) || ((i + plen) > npages)) {
                magic = STORE_FREE;
                plen  = 1;
            }
            // In the same way, a data length that is not positive or would end past the last page
            // keeps the data from being read.
            if ((dlen <= 0) || ((getPos(i) + dlen) > getPos(npages))) {
                magic = STORE_FREE;
                plen  = 1;
            }
            // Only used, enqueued and dequeued runs carry data, and it starts right after the
            // 13-byte header that the reads above consumed.
            if (isFirst(magic)) {
                try {
                    byte[] data = new byte[dlen];
                    raf.readFully(data);
                    Object obj  = reconstruct(data);
                    System.out.println("    " + obj + " [" + data + "]");
                }
                catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
            i += plen;
        }
    }

    public String toString() {
        return "ServerFile[" +
            (JMSUtils.isNull(m_name) ? "dummy" : 
             (m_name + "," + m_file)) + "]";
    }

    /**
     * Pool callback that brings the file back: it only reopens the handle, because the allocator
     * and the object sets stayed in memory while the file was passivated.
     */
    public void activate()
        throws IOException {
        JMSUtils.trace(this + ": activate");
        reopenFile();
    }
    
    /**
     * Pool callback that releases the handle: it compacts and closes the file but keeps the lock
     * file, so another opener of the same store is still refused.
     */
    public void passivate()
        throws IOException {
        JMSUtils.trace(this + ": passivate");
        close(false);
    }

    synchronized boolean isDummy() {
        return m_noFile;
    }

    /**
     * Final close, guarded by m_isClosed so its body runs at most once: it closes the handle,
     * deletes the lock file, drops the instance from the pool and closes its stats noun.
     */
    public synchronized void close() 
        throws IOException {
        if (m_noFile)
            return;
        if (m_isClosed.testAndSet(true) == false) {
            // The phase is timed without touching the pool, because the pool entry is removed
            // right after instead of being returned.
            long tok = startPhase("close", false);
            try {
                close(true);
            }
            finally {
                stopPhase("close", tok, false);
            }
            removePool();
            JMSStats.close(m_dmsName);
        }
    }

    /**
     * Counts the pages in allocated runs, root page included; 0 for a no-file instance.
     */
    public synchronized int usedPageCount() {
        return (m_noFile) ? 0 : m_buddy.usedPages();
    }

    /**
     * Pages of the allocator's arena that lie in no allocated run; compact on close trims any that
     * form the top half of the arena.
     */
    public synchronized int holePageCount() {
        return (m_noFile) ? 0 : m_buddy.freePages();
    }

    /**
     * Stores one object and returns its id, the first page of its run; ids are at least 1 because
     * page 0 is reserved for the root, and null is returned when there is no file.
     */
    public synchronized Integer writeObject(byte[] obj, String txid)
        throws IOException {
        if (m_noFile)
            return null;
        long tok = startPhase("writeObject");
        try {
            return internalWriteObject(obj, txid);
        }
        finally {
            stopPhase("writeObject", tok);
        }
    }

    /**
     * Sizes the run, allocates it, writes it, then records the id in m_objs and, for a transaction
     * id, as enqueued in that transaction. Example: 1100 data bytes plus the 13-byte header make
     * 1113 bytes, which is 3 pages, rounded to a 4-page run.
     */
    private Integer internalWriteObject(byte[] obj, String txid)
        throws IOException {
        int tx     = getTx(txid);
        int npages = getPageCount(obj);
        int page   = allocatePages(npages);
        writePages(obj, tx, page, npages);
        Integer objid = new Integer(page);
        addObject(txid, objid);
        return objid;
    }

    /**
     * Ids that are null or below 1 are ignored, and so is any call on a no-file instance.
     */
    public synchronized void removeObject(Integer objid, String txid)
        throws IOException {
        if ((m_noFile == false) &&
            (objid != null) &&
            (objid.intValue() > 0)) {
            long tok = startPhase("removeObject");
            try {
                internalRemoveObject(objid, txid);
            }
            finally {
                stopPhase("removeObject", tok);
            }
        }
    }

    /**
     * Inside a transaction the object is only marked dequeued, both on disk and in the transaction
     * maps, and stays stored until commit frees it or rollback restores it. With a negative
     * transaction number, or when the object already sits in m_objTx, its pages are freed at once.
     */
    private void internalRemoveObject(Integer objid, String txid)
        throws IOException {
        if (objid == null || objid.intValue() <= 0)
            return;
        // An id that is not currently stored is an error rather than a silent no-op.
        if (m_objs.contains(objid) == false)
            throw new IOException(ErrorCodes.getMessage(ErrorCodes.INVALID_OBJID, this, objid));
        int tx = getTx(txid);
        if ((tx >= 0) && (!m_objTx.containsKey(objid))) {
            byte magic = STORE_DEQ;
            addTx(txid, objid, magic);
            setTx(objid, magic, tx);
        }
        else {
            delObject(objid);
        }
        // Forces to disk when tx is negative; otherwise it syncs only when LAZY_SYNC is off.
        sync(tx);
    }

    /**
     * Frees each listed object outright, regardless of transactions; unknown ids are warned about
     * and skipped, and one forced sync follows the whole batch.
     */
    public synchronized void rasa(Iterator iter)
        throws IOException {
        if (m_noFile)
            return;
        long tok = startPhase("rasa");
        try {        
            while (iter.hasNext()) {
                Integer objid = (Integer) iter.next();
                if (m_objs.contains(objid) == false) {
                    JMSUtils.warn(ErrorCodes.getMessage(ErrorCodes.INVALID_OBJID, this, objid));
                    continue;
                }
                delObject(objid);
            }
            syncForce();
        }
        finally {
            stopPhase("rasa", tok);
        }
    }

    /**
     * Writes the new copy before removing the old one, so a failure between the two steps leaves
     * the old object still stored; the caller must switch to the returned id.
     */
    public synchronized Integer replaceObject(Integer objid, byte[] obj)
        throws IOException {
        if (m_noFile)
            return null;
        long tok = startPhase("replaceObject");
        try {
            Integer newid = internalWriteObject(obj, null);
            internalRemoveObject(objid, null);
            return newid;
        }
        finally {
            stopPhase("replaceObject", tok);
        }
    }

    /**
     * Settles a transaction: enqueued objects become plain used objects with transaction -1, and
     * dequeued objects are freed; an unknown txid does nothing.
     */
    public synchronized void commit(String txid) 
        throws IOException {
        if (m_noFile)
            return;
        long tok = startPhase("commit");
        try {
            Map m = (Map) m_txObj.get(txid);
            // The transaction leaves m_txObj before the loop, so delTx, reached through delObject,
            // finds no map to edit and the entry set being iterated is not changed underneath the
            // iterator.
            m_txObj.remove(txid);
            if (m == null)
                return;
            Iterator iter = m.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                Integer   objid = (Integer) entry.getKey();
                Byte      magic = (Byte)    entry.getValue();
                if (magic.byteValue() == STORE_ENQ)
                    setOk(objid);
                else
                    delObject(objid);
                m_objTx.remove(objid);
            }
            // One forced sync makes the whole commit durable at once.
            syncForce();
        }
        finally {
            stopPhase("commit", tok);
        }
    }

    /**
     * Undoes a transaction: dequeued objects are restored to used and enqueued objects are freed;
     * the map is dropped before the loop for the same reason as in commit.
     */
    public synchronized void rollback(String txid) 
        throws IOException {
        if (m_noFile)
            return;
        long tok = startPhase("rollback");
        try {
            Map m = (Map) m_txObj.get(txid);
            m_txObj.remove(txid);
            if (m == null)
                return;
            Iterator iter = m.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                Integer   objid = (Integer) entry.getKey();
                Byte      magic = (Byte)    entry.getValue();
                if (magic.byteValue() == STORE_DEQ)
                    setOk(objid);
                else
                    delObject(objid);
                m_objTx.remove(objid);
            }
            syncForce();
        }
        finally {
            stopPhase("rollback", tok);
        }
    }

    /**
     * Returns a snapshot of all stored ids in HashSet iteration order, so callers should not rely
     * on any order; null when there is no file.
     */
    public synchronized Integer[] scanObjects() 
        throws IOException {
        if (m_noFile)
            return null;
        long tok = startPhase("scanObjects");
        try {
            Integer ret[] = new Integer[m_objs.size()];
            int     i     = 0;
            Iterator iter = m_objs.iterator();
            while (iter.hasNext())
                ret[i++] = (Integer) iter.next();
            return ret;
        }
        finally {
            stopPhase("scanObjects", tok);
        }
    }

    /**
     * Returns an object's stored data bytes; null for a no-file instance, a null id or an id below
     * 1, and the id is not checked against m_objs.
     */
    public synchronized byte[] readObject(Integer objid)
        throws IOException {
        if ((m_noFile == false) &&
            (objid != null) &&
            (objid.intValue() > 0)) {
            long tok = startPhase("readObject");
            try {
                return readObject(objid.intValue());
            }
            finally {
                stopPhase("readObject", tok);
            }
        }
        else
            return null;
    }

    /**
     * Runs safeOpenFile inside AccessController.doPrivileged, so file permissions are checked
     * against this code's protection domain rather than its callers'; the IOException thrown
     * inside is unwrapped and rethrown.
     */
    private void openFile() 
        throws IOException {
        try {
            AccessController.doPrivileged(
                new PrivilegedExceptionAction() {
                       public Object run() throws IOException {
                           safeOpenFile();
                           return null;
                       }
            });
        }
        catch (PrivilegedActionException ex) {
            throw (IOException) ex.getException();
        }
    }

    /**
     * Takes the lock file, creates or opens the data file, then either recovers its contents or
     * writes a fresh root. Finally it compacts and closes the handle, so the file stays closed
     * until the pool activates it.
     */
    private void safeOpenFile() 
        throws IOException {
        if (JMSUtils.useLockFiles()) {
            String lockN = m_file + ".lock";
            File lockF = new File(lockN);
            boolean fail = false;
            try {
                // createNewFile is atomic and returns false when the lock file already exists, so
                // a second opener of the same store fails with LOCK_ERROR.
                fail = !lockF.createNewFile();
            }
            catch (IOException ie) {
                throw new IOException(ie
                    .getMessage() + ": " + m_file);
            }

            if (fail) {
                throw new IOException(ErrorCodes.getMessage(ErrorCodes.LOCK_ERROR, this, m_file, lockN));
            }
            // A normal VM exit also removes the lock, in addition to a final close().
            lockF.deleteOnExit();
        }

        File   f = new File(m_file);
        // created separates a new file, which needs only a root page, from an existing one that
        // must be recovered.
        boolean created = f.createNewFile();
        m_raf    = new RandomAccessFile(m_file, "rw");
        try {
            if (created == false)
                recover();
            else
                root();
        }
        catch (IOException ex) {
            // On failure the handle is closed and the lock released, so a later attempt can open
            // the store again.
            m_raf.close();
            if (JMSUtils.useLockFiles())
                new File(m_file + ".lock").delete();
            throw ex;
        }
        // Setting the open flag first lets close(false) compact and close the handle, while the
        // lock file is kept.
        m_isOpen.set(true);
        close(false);
    }

    private void reopenFile() 
        throws IOException {
        try {
            AccessController.doPrivileged(
                new PrivilegedExceptionAction() {
                       public Object run() throws IOException {
                           safeReopenFile();
                           return null;
                       }
            });
        }
        catch (PrivilegedActionException ex) {
            throw (IOException) ex.getException();
        }
    }

    /**
     * Reopens only the handle and runs no recovery; JMSStats is updated with the new open state.
     */
    private void safeReopenFile() 
        throws IOException {
        m_raf = new RandomAccessFile(m_file, "rw");
        m_isOpen.set(true);
        JMSStats.state(m_dmsName, "isOpen", m_isOpen.test());
    }

    private void close(boolean removeLock) 
        throws IOException {
        try {
            AccessController.doPrivileged(
                new PrivilegedExceptionAction() {
                       public Object run() throws IOException {
                           safeClose(removeLock);
                           return null;
                       }
            });
        }
        catch (PrivilegedActionException ex) {
            throw (IOException) ex.getException();
        }
    }

    /**
     * Compacts and closes the handle only when m_isOpen.testAndSet(false) returns true; the lock
     * file is deleted only for a final close while lock files are in use.
     */
    private void safeClose(boolean removeLock) 
        throws IOException {
        if (m_noFile)
            return;
        if (m_isOpen.testAndSet(false)) {
            JMSStats.state(m_dmsName, "isOpen", m_isOpen.test());
            // compact has to run before the close because it truncates and syncs through the open
            // handle.
            compact();
            m_raf.close();
        }
        if (removeLock && JMSUtils.useLockFiles()) {
            String lockN = m_file + ".lock";
            File lockF = new File(lockN);
            lockF.delete();
        }
    }

    /**
     * Rebuilds allocator and object state from an existing file. Page 0 is reserved and checked,
     * run headers are walked from page 1 and surviving objects are kept, and every other page is
     * gathered in toFree, then released through the allocator and stamped free on disk.
     */
    private void recover() 
        throws IOException {
        long len = m_raf.length();
        if (len == 0L) {
            root();
            return;
        }
        // Rounds a partial last page up to a whole page, and setLength pads the file to match, so
        // every header read falls inside the file.
        if ((len % PAGE_SIZE) != 0L)
            len += PAGE_SIZE;
        int npages = (int) (len / (long) PAGE_SIZE);
        m_raf.setLength(getPos(npages));

        // On a fresh Buddy of size 1 this returns page 0 and leaves m_maxSize at 1, so the
        // loadUsed calls below count pages on from there.
        m_buddy.allocate(1); //reserve the first page

        seek(0);
        try {
            // A mismatched root is fatal unless the forceRecovery knob is on; in that case the
            // root is rewritten from this instance's kind and name, and the object pages are still
            // recovered.
            checkRoot();
        }
        catch (IOException ex) {
            if (FORCE_RECOVERY == false)
                throw ex;
            JMSUtils.warn("checkRoot", ex);
            makeRoot();
        }

        Set toFree = new HashSet();
        int i = 1;
        int n = i;
        // Each step returns the page after the run it consumed; the check ends the walk instead of
        // looping forever on a step that does not advance.
        while (i < npages) {
            n = recoverNext(npages, i, toFree);
            if (n == i) //progress check
                break;
            i = n;
        }

        // loadUsed grew m_maxSize by each run walked, so bsize is the number of pages seen, and
        // pages up to the next power of two are added as free filler. Example: 6 pages give bsize
        // 6 and rsize 8, so pages 6 and 7 are loaded and freed.
        int bsize = m_buddy.size();
        int rsize = Buddy.round2(m_buddy.size());
        for (i = bsize; i < rsize; i++)
            loadFree(i, 1, toFree);

        // Freeing each page lets the allocator coalesce neighbours into larger blocks, and each
        // header is rewritten as a one-page free run; a failed write is only warned about, and the
        // allocator keeps the page as free.
        Iterator iter = toFree.iterator();
        while (iter.hasNext()) {
            Integer p = (Integer) iter.next();
            m_buddy.free(p.intValue());
            try {
                seek(p);
                m_raf.writeByte(STORE_FREE);
                m_raf.writeInt(1);
            }
            catch (Throwable ex) {
                JMSUtils.warn("recover", ex);
            }
        }
        
        sync();
    }

    /**
     * Records each page of a run as a used one-page block, which grows m_maxSize by one per page,
     * and queues it for freeing after the walk; loading the pages as used first lets Buddy.free
     * coalesce them later.
     */
    private void loadFree(int page, int psize, Set toFree) {
        for (int i = 0; i < psize; i++) {
            int p = page + i;
            m_buddy.loadUsed(p, 1);
            toFree.add(new Integer(p));
        }
    }

    /**
     * Checks the root in the order makeRoot writes it: kind byte, page size, a name length from 1
     * to ROOT_PAGE_SIZE, then the serialized name. The stored name only has to be a prefix of
     * m_name.
     */
    private void checkRoot() throws IOException {
        byte qtDest = m_raf.readByte();
        if (qtDest != m_qtDest)
            throw new IOException(ErrorCodes.getMessage(ErrorCodes.QT_MISMATCH, this, pp(m_qtDest), pp(qtDest)));
        int  pageSize = m_raf.readInt();
        if (pageSize != PAGE_SIZE) 
            throw new IOException(ErrorCodes.getMessage(ErrorCodes.PAGESIZE_MISMATCH, this, new Integer(PAGE_SIZE), new Integer(pageSize)));
        int  nlen     = m_raf.readInt();
        if ((nlen <= 0) || (nlen > ROOT_PAGE_SIZE))
            throw new IOException(ErrorCodes.getMessage(ErrorCodes.INVALID_DEST_LEN, this, new Integer(nlen)));
        byte data[]   = new byte[nlen];
        m_raf.readFully(data);
        String name = (String) JMSUtils.toSerializable(data);
        if (m_name.startsWith(name) == false)
            throw new IOException(ErrorCodes.getMessage(ErrorCodes.DEST_MISMATCH, this, m_name, name));
    }

    /**
     * Reads one run header and decides whether its pages are kept or freed; an implausible header
     * is treated as one free page so the walk picks up again on the next page. Returns the page
     * after the run.
     */
    private int recoverNext(int npages, int page, Set toFree) 
        throws IOException {
        seek(page);
        byte  magic = m_raf.readByte();
        int   psize = m_raf.readInt();
        int   tx    = m_raf.readInt();
        int   size  = m_raf.readInt();

        // A page count of zero, as in space that was never written, counts as one free page.
        if (psize == 0) {
            magic = STORE_FREE;
            psize = 1;
        }
        
        if ((psize < 0) || ((page + psize) > npages)) {
            JMSUtils.warn(ErrorCodes.getMessage(ErrorCodes.INVALID_PAGE_SIZE, this, new Integer(psize), new Integer(page)));
            magic = STORE_FREE;
            psize = 1;
        }
        // A non-free run needs a positive data length that ends within the file.
        if ((magic != STORE_FREE) && 
            ((size <= 0) || ((getPos(page) + size) > getPos(npages)))) {
            JMSUtils.warn(ErrorCodes.getMessage(ErrorCodes.INVALID_OBJ_SIZE, this, new Integer(size), new Integer(page)));
            magic = STORE_FREE;
            psize = 1;
        }
        // Example: a used run at page 4 with page count 4 goes to recoverObject and the walk
        // continues at page 8, while an unknown tag frees only page 4 and the walk continues at 5.
        switch (magic) {
        case STORE_FREE:
            if ((page + psize) > npages)
                psize = 1;
            loadFree(page, psize, toFree);
            break;
        case STORE_USED:
        case STORE_ENQ:
        case STORE_DEQ:
            recoverObject(magic, page, psize, tx, toFree);
            break;
        default:
            psize = 1;
            JMSUtils.warn(ErrorCodes.getMessage(ErrorCodes.INVALID_MAGIC, this, pp(magic), new Integer(page)));
            loadFree(page, psize, toFree);
        }
        return page + psize;
    }

    /**
     * Keeps a run only if its data can be reconstructed and its transaction outcome lets it
     * survive: an enqueue must be committed and a dequeue must not be. A kept run is rewritten as
     * used with transaction -1, added to m_objs and recorded in the allocator, otherwise it is
     * freed; with no TxMap, pending enqueues are dropped and pending dequeues are kept.
     */
    private void recoverObject(byte magic, int page, int npages, int tx, Set toFree) {
        try {
            reconstruct(readObject(page));
            if (((magic == STORE_ENQ) && (isCommitted(tx) == false)) ||
                ((magic == STORE_DEQ) && isCommitted(tx))) {
                seek(page);
                m_raf.writeByte(STORE_FREE);
                loadFree(page, npages, toFree);
            }
            else {
                setOk(page);
                m_objs.add(new Integer(page));
                m_buddy.loadUsed(page, npages);
            }
        }
        catch (IOException ex) {
            JMSUtils.warn(ErrorCodes.getMessage(ErrorCodes.RECOVER_ERROR, this, new Integer(page)), ex);
            loadFree(page, npages, toFree);
        }
    }

    /**
     * Sets up a new file: reserves page 0, writes the root, and sizes the file to the allocator
     * arena, which at this point is one page.
     */
    private void root() 
        throws IOException {
        m_buddy.allocate(1); //reserve the first page
        makeRoot();
        m_raf.setLength(getPos(m_buddy.size()));
    }

    /**
     * Name bytes are capped at ROOT_PAGE_SIZE, 503, so the root fits in one page after its 9
     * header bytes.
     */
    private void makeRoot()
        throws IOException {
        seek(0);
        m_raf.writeByte(m_qtDest);
        m_raf.writeInt(PAGE_SIZE);
        byte data[] = JMSUtils.toBytes(m_name);
        int len = Math.min(data.length, ROOT_PAGE_SIZE);
        m_raf.writeInt(len);
        m_raf.write(data, 0, len);
    }

    //pooling interface
    private void touchIn()
        throws IOException {
        // Checks this file out of the shared pool before an operation; any pool failure comes back
        // as an IOException.
        getPool();
    }

    /**
     * Returns the file to the pool after an operation; a pool failure is only warned about, so the
     * operation's own result is not lost, and the last-use time is recorded.
     */
    private void touchOut() {
        try {
            putPool();
        }
        catch (Throwable ex) {
            JMSUtils.warn("touchOut", ex);
        }
        JMSStats.state(m_dmsName, "lastUsed", "" + System.currentTimeMillis());
    }

    //txMap interface
    private int getTx(String txid) 
        throws IOException {
        // A negative number marks a write or remove as non-transactional everywhere in this class.
        return (m_txMap == null) ? -1 : m_txMap.getTx(txid);
    }

    private boolean isCommitted(int tx) 
        throws IOException {
        return (m_txMap == null) ? false : m_txMap.isCommitted(tx);
    }

    //low level page accessor
    private void setOk(int pageid) 
        throws IOException {
        // Marks the run used and clears its transaction to -1, skipping the page count in between;
        // the data is left untouched.
        seek(pageid);
        m_raf.writeByte(STORE_USED);
        m_raf.readInt(); //npages
        m_raf.writeInt(-1); //tx
    }

    /**
     * Writes the transaction number first, then goes back and writes the tag, so the tag changes
     * only after its transaction is in place.
     */
    private void setTx(int pageid, byte magic, int tx)
        throws IOException {
        seek(pageid);
        m_raf.readByte(); //magic 
        m_raf.readInt();  //npages
        m_raf.writeInt(tx);
        seek(pageid);
        m_raf.writeByte(magic);
    }
    
    /**
     * Records objid as enqueued or dequeued in txid's map, creating the map on first use, plus the
     * reverse link in m_objTx; nothing is recorded when JMSUtils.isNull accepts txid.
     */
    private void addTx(String txid, Integer objid, byte magic) {
        if (JMSUtils.isNull(txid))
            return;
        Map m = (Map) m_txObj.get(txid);        
        if (m == null) {
            m = new HashMap();
            m_txObj.put(txid, m);
        }        
        m.put(objid, new Byte(magic));
        m_objTx.put(objid, txid);
    }

    /**
     * Removes both links for objid if it is in a transaction; the transaction's map stays in
     * m_txObj even when it becomes empty.
     */
    private void delTx(Integer objid) {
        if (m_objTx.containsKey(objid) == false)
            return;
        String txid = (String) m_objTx.get(objid);
        m_objTx.remove(objid);
        Map    m    = (Map) m_txObj.get(txid);
        if (m != null)
            m.remove(objid);
    }

    /**
     * Data plus the 13-byte header is divided into pages, rounded up, then rounded to a power of
     * two for the allocator. Example: 1000 bytes give 1013, which is 2 pages.
     */
    private int getPageCount(byte[] data) {
        int size   = data.length + DATA_PAGE_HDR;
        int npages = size / PAGE_SIZE;
        if ((size % PAGE_SIZE) != 0)
            npages++;
        return Buddy.round2(npages);
    }

    private int allocatePages(int npages) {
        return m_buddy.allocate(npages);
    }

    /**
     * Writes the header with the free tag, then the data, then goes back to set the real tag, so a
     * run interrupted mid-write is found free by recovery; the tag is used for tx below 0 and
     * enqueued otherwise.
     */
    private void writePages(byte[] data, int tx, int page, int npages) 
        throws IOException {
        seek(page);
        m_raf.writeByte(STORE_FREE);
        m_raf.writeInt(npages);
        m_raf.writeInt(tx);
        m_raf.writeInt(data.length);
        m_raf.write(data);
        seek(page);
        m_raf.writeByte((tx < 0) ? STORE_USED : STORE_ENQ);
        sync(tx); //force if non-transactional
    }

    /**
     * Skips the tag, page count and transaction, then reads exactly the stored data length.
     */
    private byte[] readObject(int pageid) 
        throws IOException {
        seek(pageid);
        m_raf.readByte(); //magic
        m_raf.readInt();  //npages
        m_raf.readInt();  //tx
        int size = m_raf.readInt();
        byte[] data = new byte[size];
        m_raf.readFully(data);
        return data;
    }

    /**
     * True for the tags that start a run holding an object.
     */
    private static boolean isFirst(byte magic) {
        return ((magic == STORE_USED) || 
                (magic == STORE_ENQ)  || 
                (magic == STORE_DEQ));
    }

    /**
     * Picks a decoder by the first data byte: 0 means a serialized Java object in the remaining
     * bytes, a byte equal to STORE_FREE means ConsumerInfo data, and any other value is handed to
     * DorbevelMessage.toMessage.
     */
    static Object reconstruct(byte data[]) 
        throws IOException {
        Object ret  = null;
        int code = (int) data[0];
        if (code == 0)
            ret = JMSUtils.toSerializable(data, 1, data.length - 1);
        else
            if (code == STORE_FREE) 
                ret = ConsumerInfo.toConsumer(data);
            else
                ret = DorbevelMessage.toMessage(data);
        return ret;
    }

    /**
     * A page id that is already stored is an error; otherwise the id is recorded and, when txid is
     * given, marked enqueued.
     */
    private void addObject(String txid, Integer objid) 
        throws IOException {
        if (m_objs.contains(objid))
            throw new IOException(ErrorCodes.getMessage(ErrorCodes.DUP_OBJECT, this, objid));
        m_objs.add(objid);
        addTx(txid, objid, STORE_ENQ);
    }

    /**
     * Frees the run in the allocator and on disk, then forgets the id and its transaction link.
     */
    private void delObject(Integer objid) 
        throws IOException {
        freePage(objid);
        m_objs.remove(objid);
        delTx(objid);
    }

    /**
     * Drops free space at the top of the arena, truncates the file to the new arena size and
     * forces the change to disk.
     */
    private void compact() throws IOException {
        m_buddy.compact();
        m_raf.setLength(getPos(m_buddy.size()));
        syncForce();
    }

    /**
     * Page 0 and below are never freed, which keeps the root page reserved.
     */
    private void freePage(int page) 
        throws IOException {
        if (page <= 0)
            return;
        setFree(page);
        seek(page);
        m_raf.writeByte(STORE_FREE);
    }

    private void setFree(int page) {
        m_buddy.free(page);
    }

    private void seek(int page) throws IOException {
        m_raf.seek(getPos(page));
    }

    /**
     * Widening to long before multiplying avoids int overflow past 2 GB: page 5,000,000 is byte
     * 2,560,000,000.
     */
    private static long getPos(int page) {
        return ((long) page) * PAGE_SIZE;
    }

    /**
     * Non-transactional changes are forced to disk at once; transactional ones wait for commit or
     * rollback when LAZY_SYNC is on.
     */
    private void sync(int tx)
        throws IOException {
        if (tx < 0)
            syncForce();
        else
            sync();
    }

    private void sync() 
        throws IOException {
        if (LAZY_SYNC == false) 
            syncForce();
    }

    /**
     * Forces all buffered writes of the file down to the storage device.
     */
    private void syncForce()
        throws IOException {
        m_raf.getFD().sync();
    }

    /**
     * Labels a tag byte for messages and dumps as (value=label); values not listed print as
     * unknown.
     */
    static String pp(int magic) {
        String ret = "(" + magic + "=";
        switch (magic) {
        case STORE_QUEUE:
            ret += "queue";
            break;
        case STORE_TOPIC:
            ret += "topic";
            break;
        case STORE_FREE:
            ret += "free";
            break;
        case STORE_XOPEN:
            ret += "xopen";
            break;
        case STORE_XDONE:
            ret += "xdone";
            break;
        case STORE_USED:
            ret += "used";
            break;
        case STORE_ENQ:
            ret += "enq";
            break;
        case STORE_DEQ:
            ret += "deq";
            break;
        default:
            ret += "unknown";
            break;                
        }
        return ret + ")";
    }
    
    private long startPhase(String func)
        throws IOException {
        return startPhase(func, true);
    }
    
    /**
     * Checks the file out of the pool unless doTouch is false, then starts a stats timer whose
     * token stopPhase needs.
     */
    private long startPhase(String func, boolean doTouch)
        throws IOException {
        if (doTouch)
            touchIn();
        return JMSStats.phase(m_dmsName, func);
    }
    
    private void stopPhase(String func, long tok) {
        stopPhase(func, tok, true);
    }

    /**
     * Ends the timer, refreshes the page-count stats and, when doTouch is set, returns the file to
     * the pool; the page-count calls re-enter this instance's monitor, which the caller already
     * holds.
     */
    private void stopPhase(String func, long tok, boolean doTouch) {
        JMSStats.phase(m_dmsName, func, tok);
        JMSStats.state(m_dmsName, "usedPageCount", this.usedPageCount()); 
        JMSStats.state(m_dmsName, "holePageCount", this.holePageCount());
        if (doTouch)
            touchOut();
    }
    
    /**
     * Always throws: an IOException passes through unchanged, and any other exception is wrapped
     * with msg.
     */
    private void toIOException(String msg, Exception ex) 
        throws IOException {
        if (ex instanceof IOException)
            throw (IOException) ex;
        throw new IOException(msg + ": " + JMSUtils.pp(ex));
    }

    /**
     * The pool wrappers turn any Exception from the pool into an IOException that names the call
     * and the pool.
     */
    private void addPool() 
        throws IOException {
        try {
            s_pool.add(this);
        }
        catch (Exception ex) {
            toIOException("add(" + s_pool + ")", ex);
        }
    }

    private void removePool() 
        throws IOException {
        try {
            s_pool.remove(this);
        }
        catch (Exception ex) {
            toIOException("remove(" + s_pool + ")", ex);
        }
    }

    private void getPool()
        throws IOException {
        try {
            s_pool.get(this);
        }
        catch (Exception ex) {
            toIOException("get(" + s_pool + ")", ex);
        }
    }

    private void putPool()
        throws IOException {
        try {
            s_pool.put(this);
        }
        catch (Exception ex) {
            toIOException("put(" + s_pool + ")", ex);
        }
    }
    
    /**
     * The open handle while m_isOpen is set; a new one is created on each reopen.
     */
    private RandomAccessFile        m_raf     = null;
    /**
     * Page allocator whose arena size in pages sets the file length in root and compact.
     */
    private final Buddy             m_buddy   = new Buddy();
    /**
     * Ids, that is first pages, of all stored objects, including ones still pending in a
     * transaction.
     */
    private final Set               m_objs    = new HashSet();
    private final Tset              m_isOpen  = new Tset(false);
    private final Tset              m_isClosed  = new Tset(false);
    /**
     * txid to a map of objid to tag Byte, STORE_ENQ or STORE_DEQ, for the changes pending in that
     * transaction.
     */
    private final Map               m_txObj   = new HashMap();
    /**
     * Reverse link objid to txid; removing an object found here frees it at once instead of
     * starting a new dequeue.
     */
    private final Map               m_objTx   = new HashMap();
    /**
     * Capacity of the LRU pool, read from a knob when the class loads.
     */
    private static final int        MAX_OPEN_FILES   = ((Integer)
                                                        Knobs.getKnob("oc4j.jms.maxOpenFiles")).intValue();
    /**
     * Guarded by s_pool's monitor in the constructor.
     */
    private static int              s_fCount  = 0;
    private static final Pool       s_pool    = new LRUPool(MAX_OPEN_FILES, 
        (ServerFile.s_serverFileClass == null ? (ServerFile.s_serverFileClass = classForName("com.dorbevel.server.jms.ServerFile")) : ServerFile.s_serverFileClass).toString());
    
    /**
     * Tag bytes: QUEUE and TOPIC are kinds written in the root, FREE, USED, ENQ and DEQ tag run
     * headers, and pp labels all of them.
     */
    public static final byte STORE_QUEUE = 3;
    public static final byte STORE_TOPIC = 5;
    public static final byte STORE_FREE  = 7;
    public static final byte STORE_XOPEN = 11;
    public static final byte STORE_XDONE = 13;
    public static final byte STORE_USED  = 17;
    public static final byte STORE_ENQ   = 19;
    public static final byte STORE_DEQ   = 23;

    private static final long WAIT_TIME = 1000L;
    
    /**
     * Buddy allocator over page numbers. Every block has a power-of-two size and is aligned to
     * that size, so the buddy of a block is page XOR size.
     */
    private static final class Buddy { //page allocator
        /**
         * Arena size in pages; a power of two except while recovery is loading runs.
         */
        private int      m_maxSize  = 1;
        private final TreeMap m_sizePage = new TreeMap(); //{S -> P*}
        private final TreeMap m_pageSize = new TreeMap(); //{P -> S}

        /**
         * Starts with an arena of one free page at 0.
         */
        public Buddy() {
            add(m_maxSize, 0);
        }

        /**
         * Recovery only: appends a used block at the end of the arena and grows m_maxSize by its
         * size, so runs are loaded in page order.
         */
        public void loadUsed(int page, int size) {
            m_maxSize += size;
            m_pageSize.put(new Integer(page), new Integer(size));
        }

        public int size() {
            return m_maxSize;
        }

        /**
         * Rounds the size to a power of two, grows the arena if it is smaller, then splits larger
         * free blocks, doubling the arena whenever no block is big enough; getAny takes the
         * lowest-numbered free block. Example: arena 1 with page 0 used, allocate(2): ensure gives
         * arena 2 with page 1 free, no 4-block can be split, so the arena doubles to 4 with a free
         * 2-block at page 2, which is returned.
         */
        public int allocate(int size) {
            size     = round2(size);
            ensure(size);
            Integer     k  = new Integer(size);        
            while (m_sizePage.containsKey(k) == false) {
                if (split(size) == -1)
                    ensure(2 * m_maxSize);
            }
            TreeSet s  = (TreeSet) m_sizePage.get(k);
            Integer p  = (Integer) getAny(s);
            s.remove(p);
            if (s.size() == 0)
                m_sizePage.remove(k);
            m_pageSize.put(p, new Integer(size));
            return p.intValue();
        }
        
        /**
         * page must start a used block; its size is looked up, the entry removed, and the block
         * returned to the free lists with coalescing.
         */
        public void free(int page) {
            Integer p = new Integer(page);
            Integer s = (Integer) m_pageSize.get(p);
            m_pageSize.remove(p);
            free(s.intValue(), p.intValue());
        }

        /**
         * Shrinks the arena while its top half is one free block. Example: arena 8 with a free
         * 4-block at page 4 and a free 2-block at page 2 shrinks to 4 and then to 2.
         */
        public void compact() {
            if (m_maxSize == 1)
                return;
            if (m_sizePage.size() == 0)
                return;
            Integer k = new Integer(m_maxSize);
            // An arena that is one free block starting at 0 is reset to a single free page.
            if (m_sizePage.containsKey(k)) { //single free block
                Integer p = (Integer) getAny((TreeSet) m_sizePage.get(k));
                if (p.intValue() == 0) {
                    m_sizePage.remove(k);
                    m_maxSize = 1;
                    add(m_maxSize, 0);
                    return;
                }
            }
            while (m_sizePage.size() != 0) {
                k = (Integer) m_sizePage.lastKey(); 
                if (k.intValue() != (m_maxSize / 2))
                    break;
                Integer p = (Integer) getAny((TreeSet) m_sizePage.get(k));
                if (p.intValue() != (m_maxSize / 2))
                    break;
                m_sizePage.remove(k);
                m_maxSize /= 2;
            }
        }

        public int freePages() {
            return m_maxSize - usedPages();
        }

        /**
         * Sums the sizes of the used blocks, in time linear in their number.
         */
        public int usedPages() {
            int ret = 0;
            Iterator iter = m_pageSize.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                Integer s = (Integer) entry.getValue();
                ret += s.intValue();
            }
            return ret;
        }
        
        /**
         * Doubles the arena until it holds size pages, each time freeing the new upper half as one
         * block so it can coalesce with a free lower half.
         */
        private void ensure(int size) {
            if (size > m_maxSize) {
                while (size > m_maxSize) {
                    free(m_maxSize, m_maxSize);
                    m_maxSize *= 2;
                }
            }
        }

        private void free(int size, int page) {
            add(size, page);
            coalesce(size, page);
        }

        /**
         * Merges a free block with its free buddy into one of twice the size and repeats upward.
         * Example: size 2 at page 6 has buddy 6 XOR 2 = 4, and if both are free they become a
         * 4-block at page 4.
         */
        private void coalesce(int size, int page) {
            Integer k  = new Integer(size);        
            TreeSet s  = (TreeSet) m_sizePage.get(k);
            Integer p0 = new Integer(page);
            Integer p1 = new Integer(page ^ size);
            if (s.contains(p0) && s.contains(p1)) {
                s.remove(p0);
                s.remove(p1);
                if (s.size() == 0)
                    m_sizePage.remove(k);
                int  pp = Math.min(page, page ^ size);
                add(size * 2, pp);
                coalesce(size * 2, pp);
            }
        }
        
        private void add(int size, int page) {
            Integer k  = new Integer(size);        
            TreeSet s  = (TreeSet) m_sizePage.get(k);
            if (s == null) {
                s = new TreeSet();
                m_sizePage.put(k, s);
            }
            s.add(new Integer(page));
        }

        /**
         * Makes a free block of size by halving a free block of twice the size, recursing upward
         * as needed, with the halves at p and p + size; returns -1 when no block up to the arena
         * size can be split.
         */
        private int split(int size) {
            if (size > m_maxSize)
                return -1;
            Integer s  = new Integer(size);
            Integer k2 = new Integer(2 * size);
            if ((m_sizePage.containsKey(k2) == false) && 
                (split(2 * size) == -1))
                return -1;
            TreeSet s2 = (TreeSet) m_sizePage.get(k2);
            Integer p  = (Integer) getAny(s2);
            s2.remove(p);
            if (s2.size() == 0)
                m_sizePage.remove(k2);
            add(size, p.intValue());
            add(size, p.intValue() + size);
            return 0;
        }

        /**
         * Debug print of the free lists by size and the used blocks by page.
         */
        public void dump() {
            System.out.println("maxSize=" + m_maxSize);
            System.out.println("freeList");
            Object[] keys = m_sizePage.keySet().toArray();
            Arrays.sort(keys);
            for (int i = 0; i < keys.length; i++) {
                System.out.print("  size=" + keys[i] + " pages={");
                TreeSet s = (TreeSet) m_sizePage.get(keys[i]);
                Iterator iter = s.iterator();
                while (iter.hasNext()) {
                    Integer p = (Integer) iter.next();
                    System.out.print(" " + p);
                }
                System.out.println(" }");
            }
            System.out.println("");
            System.out.println("usedList");
            Object[] keys1 = m_pageSize.keySet().toArray();
            Arrays.sort(keys1);
            for (int i = 0; i < keys1.length; i++)
                System.out.println("  page=" + keys1[i] + " size=" + 
                                   m_pageSize.get(keys1[i]));
            System.out.println("");
        }
        
        /**
         * TreeSet iterates in ascending order, so this yields the smallest page, or null for an
         * empty set.
         */
        private static Object getAny(Set s) {
            Object ret  = null;
            Iterator iter = s.iterator();
            if (iter.hasNext())
                ret = iter.next();
            return ret;
        }

        /**
         * Smallest power of two not below size, and 1 for any size up to 1: 3 gives 4 and 5 gives
         * 8.
         */
        private static int round2(int size) {
            int ret = 1;
            while (ret < size)
                ret *= 2;
            return ret;
        }
    }

    /**
     * When true, transactional writes and removes skip the forced sync until commit or rollback.
     */
    private static final boolean    LAZY_SYNC      = ((Boolean)
                                                      Knobs.getKnob("oc4j.jms.lazySync")).booleanValue();
    /**
     * When true, a bad root is rewritten during recovery instead of failing the open.
     */
    private static final boolean    FORCE_RECOVERY = ((Boolean)
                                                      Knobs.getKnob("oc4j.jms.forceRecovery")).booleanValue();
    
    private static final int        PAGE_SIZE        = 512;
    private static final int        MAGIC_SIZE       = 1;
    private static final int        PAGE_SIZE_SIZE   = 4;
    private static final int        DEST_LENGTH_SIZE = 4;
    private static final int        NPAGES_SIZE      = 4;
    private static final int        TXID_SIZE        = 4;
    private static final int        DATA_LENGTH_SIZE = 4;
    /**
     * Room for the name in page 0: 512 minus 9 header bytes, which is 503.
     */
    private static final int        ROOT_PAGE_SIZE   = PAGE_SIZE - (MAGIC_SIZE + PAGE_SIZE_SIZE + DEST_LENGTH_SIZE);
    /**
     * The 13 header bytes that come before an object's data in its first page.
     */
    private static final int        DATA_PAGE_HDR    = (MAGIC_SIZE + NPAGES_SIZE + TXID_SIZE + DATA_LENGTH_SIZE);

    /**
     * Class cached for the pool's name, filled lazily by the s_pool initializer.
     */
    static Class s_serverFileClass;

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, so the lookup can run
     * in a static initializer.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
 }
