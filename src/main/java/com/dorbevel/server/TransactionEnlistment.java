/*
 * Tracks one XA transaction branch: a primary XAResource plus any others joined under the same
 * Xid, for an ApplicationServerTransaction. The constructor starts the branch with TMNOFLAGS.
 * join, join(), resume, leave and end then send start or end to the listed resources. prepare,
 * commit, rollback and forgetAndRollback act on the primary resource only, and status records the
 * outcome so that later calls can skip a branch that has already finished. Debug tracing goes to
 * standard output when the transaction.debug system property is "true".
 */
package com.dorbevel.server;

import com.dorbevel.sql.OracleXAPoolConnection;

import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class TransactionEnlistment {

    public static final int STATUS_ENLISTED = 1;
    public static final int STATUS_DELISTED = 2;
    public static final int STATUS_PREPARED = 3;
    public static final int STATUS_COMMITTED = 4;
    public static final int STATUS_ROLLEDBACK = 5;
    public static final int STATUS_READONLY = 5;
    /**
     * The owning transaction supplies the Xid and the timeout at construction, and receives log
     * and setRollbackOnly calls; every log call is made only when its manager's logger is
     * non-null.
     */
    private ApplicationServerTransaction transaction;
    /**
     * Primary branch: prepare, commit, rollback and forgetAndRollback use only this resource,
     * while start and end go to each live entry of resources.
     */
    private XAResource resource;
    private XAResourceIdentifier identifier;
    private Xid xid;
    private int status;
    /**
     * Number of live entries at the front of resources; every loop stops at this count, so slots
     * at or past it are ignored.
     */
    private int resourceCount;
    private XAResource[] resources;
    private boolean JTAdebug = false;

    public TransactionEnlistment(ApplicationServerTransaction transaction, XAResource resource, XAResourceIdentifier identifier) throws XAException {
        // Read once per enlistment, so changing the property affects only enlistments created
        // afterwards.
        JTAdebug = System.getProperty("transaction.debug", "false").equalsIgnoreCase("true");
        this.transaction = transaction;
        this.identifier = identifier;
        // Starts as STATUS_ENLISTED. join, join() and resume set it back to STATUS_ENLISTED.
        status = STATUS_ENLISTED;
        // The Xid is fetched once, and every start, end, prepare, commit and rollback below reuses
        // this same value.
        xid = transaction.getNextXid();
        this.resource = resource;
        // Initial capacity is 4, and join(XAResource) doubles it when full; the primary resource
        // takes slot 0 and counts as the first entry.
        resources = new XAResource[4];
        resources[resourceCount++] = resource;

        if (JTAdebug) {
            debug("Constructor--this.resource=" + this.resource + "   this.xid=" + xid + "  this.resourcecount = " + resourceCount);
        }
        // The timeout is set before start, as XA applies setTransactionTimeout to branches started
        // afterwards.
        this.resource.setTransactionTimeout(transaction.getTransactionTimeout());
        // TMNOFLAGS begins a new branch for this Xid. If the resource refuses, the
        // XAException leaves the constructor.
        this.resource.start(xid, XAResource.TMNOFLAGS);
    }

    public XAResource getXAResource() {
        return resource;
    }

    /**
     * Adds other to the branch with TMJOIN unless an equal resource is already listed. Equal
     * OracleXAPoolConnection entries never count as duplicates, so they are started and added
     * again. Status returns to STATUS_ENLISTED even when nothing is added.
     */
    public void join(XAResource other) throws XAException {
        if (JTAdebug) {
            debug("join(XAResource): begin--resourceCount = " + resourceCount);
        }
        status = STATUS_ENLISTED;
        for (int i = 0; i < resourceCount; i++) {
            if (resources[i].equals(other) && !(resources[i] instanceof OracleXAPoolConnection)) {
                if (JTAdebug) {
                    debug("join(XAResource): end--resources are Same--this.resourceCount=" + resourceCount);
                }
                return;
            }
        }
        // Growth example: with 4 entries in an array of length 4, the entries are copied into a
        // new array of length 8.
        if (resourceCount >= resources.length) {
            XAResource[] newResources = new XAResource[resourceCount * 2];
            System.arraycopy(resources, 0, newResources, 0, resourceCount);
            resources = newResources;
        }
        // start runs before the slot is filled, so if the resource rejects TMJOIN the XAException
        // leaves resourceCount unchanged.
        other.start(xid, XAResource.TMJOIN);
        resources[resourceCount++] = other;
        if (JTAdebug) {
            debug("join(XAResource): end--resourceCount = " + resourceCount);
            debug("join(XAResource): end");
        }
    }

    /**
     * Re-associates every listed resource with the Xid through TMJOIN; unlike join(XAResource) it
     * adds nothing, and its steps match resume.
     */
    public void join() throws XAException {
        if (JTAdebug) {
            debug("join(): begin--this.resourceCount = " + resourceCount);
        }
        status = STATUS_ENLISTED;
        for (int i = 0; i < resourceCount; i++) {
            resources[i].start(xid, XAResource.TMJOIN);
        }

        if (JTAdebug) {
            debug("join(): end--this.resourceCount = " + resourceCount);
        }
    }

    void resume() throws XAException {
        if (JTAdebug) {
            debug("resume(): begin--this.resourceCount = " + resourceCount);
        }
        status = STATUS_ENLISTED;
        for (int i = 0; i < resourceCount; i++) {
            resources[i].start(xid, XAResource.TMJOIN);
        }

        if (JTAdebug) {
            debug("resume(): end--this.resourceCount = " + resourceCount);
        }
    }

    /**
     * Removes only the first entry equal to other. If no entry matches, no end is sent and status
     * is kept.
     */
    public void leave(XAResource other, int mode) throws XAException {
        if (JTAdebug) {
            debug("leave(XAResource, mode): begin--this.resourceCount = " + resourceCount);
        }
        for (int j = 0; j < resourceCount; j++) {
            if (resources[j].equals(other)) {
                // Swap-remove example: with [A, B, C] and other equal to A, C moves to slot 0,
                // giving [C, B]. Entry order is therefore not kept, and nulling the vacated slot
                // drops its reference.
                resources[j] = resources[--resourceCount];
                resources[resourceCount] = null;
                // Removal comes before end, so if end throws, the resource is already off the list
                // while status keeps its old value.
                other.end(xid, mode);
                status = STATUS_DELISTED;
                if (transaction.manager.logger != null) {
                    transaction.log(xid + ": end (" + mode + ")");
                }
                break;
            }
        }

        if (JTAdebug) {
            debug("leave(XAResource, int): end--this.resourceCount = " + resourceCount);
        }
    }

    /**
     * Ends every listed resource with mode but keeps it listed and leaves status alone, so join()
     * or resume can start it again with TMJOIN.
     */
    public void leave(int mode) throws XAException {
        if (JTAdebug) {
            debug("leave(): begin--this.resourceCount=" + resourceCount);
        }
        for (int j = 0; j < resourceCount; j++) {
            resources[j].end(xid, mode);
        }

        if (JTAdebug) {
            debug("leave(): end--this.resourceCount=" + resourceCount);
        }
    }

    /**
     * Sends TMSUCCESS or TMFAIL to every listed resource, then empties the list.
     */
    public void end(boolean success) throws XAException {
        if (JTAdebug) {
            debug("end(success): begin--this.resourceCount=" + resourceCount);
        }

        try {
            for (int i = 0; i < resourceCount; i++) {
                resources[i].end(xid, (success) ? XAResource.TMSUCCESS : XAResource.TMFAIL);
            }
        } finally {
            // The count is cleared even when an end call throws, so the resources after the
            // failing one are never ended and are still dropped. Later join() or leave(int) calls
            // reach none of them.
            resourceCount = 0;
        }

        if (JTAdebug) {
            debug("end(success): end--this.resourceCount=" + resourceCount);
        }
    }

    /**
     * Rolls back only the primary resource and, unlike forgetAndRollback, leaves status as it is,
     * so a second call reaches resource.rollback again.
     */
    public void rollback() throws XAException {
        if (JTAdebug) {
            debug("rollback(): begin--this.resourceCount = " + resourceCount);
        }
        // STATUS_ROLLEDBACK (the value of STATUS_READONLY too) is set after an XA_RDONLY prepare, a
        // forgetAndRollback, or a failed one-phase commit. In each case there is nothing left to
        // roll back.
        if (status != STATUS_ROLLEDBACK) {
            resource.rollback(xid);
            if (transaction.manager.logger != null) {
                transaction.log(xid + " (" + resource + "): rolled back");
            }
        }
        if (JTAdebug) {
            debug("rollback(): end--this.resourceCount=" + resourceCount);
        }
    }

    public boolean prepare() throws XAException, SystemException, RollbackException {
        if (JTAdebug) {
            debug("prepare(): begin--this.resourceCount=" + resourceCount);
        }

        // XA_OK or XA_RDONLY returns true. Any other vote marks the transaction rollback-only and
        // returns false with status unchanged. A failure thrown as XAException leaves before the
        // log line.
        int response = resource.prepare(xid);
        if (transaction.manager.logger != null) {
            transaction.log(xid + " (" + resource + "): prepared");
        }
        if (response != XAResource.XA_OK && response != XAResource.XA_RDONLY) {
            transaction.setRollbackOnly("Error preparing resource " + resource + " (" + xid + ")", null);
            if (JTAdebug) {
                debug("prepare(): end--setRollbackOnly with " + resourceCount);
            }
            return false;
        }
        status = STATUS_PREPARED;
        // A read-only branch is given STATUS_READONLY, so commit and rollback skip it.
        if (response == XAResource.XA_RDONLY) {
            status = STATUS_READONLY;
        }
        if (JTAdebug) {
            debug("prepare(): end--this.resourceCount=" + resourceCount);
        }
        return true;
    }

    /**
     * Rolls back the primary resource once. The catch prints the message through debug whatever
     * JTAdebug says, then rethrows; status stays unchanged, so a retry calls rollback again.
     */
    public void forgetAndRollback() throws XAException {
        try {
            if (status != STATUS_ROLLEDBACK) {
                if (transaction.manager.logger != null) {
                    transaction.log(xid + " (" + resource + "): forgot");
                }
                resource.rollback(xid);
                // Setting STATUS_ROLLEDBACK makes a repeated call a no-op.
                status = STATUS_ROLLEDBACK;
                if (transaction != null && transaction.manager.logger != null) {
                    transaction.log(xid + " (" + resource + "): rolled back");
                }
            }
        } catch (XAException e) {
            debug("TransactionEnlistment.Caught forgetandRollback XAException e " + e.getMessage());
            throw e;
        }
    }

    /**
     * Commits only the primary resource; onePhase passes straight to XAResource.commit. The call
     * is skipped when status equals STATUS_ROLLEDBACK, which also covers read-only branches.
     */
    public void commit(boolean onePhase) throws XAException {
        if (JTAdebug) {
            debug("commit(onePhase): begin--this.resourceCount=" + resourceCount);
        }
        if (status != STATUS_ROLLEDBACK) {
            try {
                resource.commit(xid, onePhase);
                if (transaction.manager.logger != null) {
                    transaction.log(xid + " (" + resource + "): commited");
                }
            } catch (XAException e) {
                // After a failed one-phase commit, STATUS_ROLLEDBACK stops a later rollback. After a
                // failed two-phase commit, the status is kept so a rollback can still follow.
                if (onePhase) {
                    status = STATUS_ROLLEDBACK;
                }
                throw e;
            }
        }
        if (JTAdebug) {
            debug("commit(onePhase): end--this.resourceCount=" + resourceCount);
        }
    }

    public Xid getXid() {
        return xid;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Replaces only the primary resource: later prepare, commit and rollback calls go to the new
     * one, while resources[0] still holds the resource given at construction.
     */
    public void setXAResource(XAResource resource) {
        this.resource = resource;
    }

    /**
     * Prefixes each message with the current ThreadState and the class name.
     */
    protected void debug(String msg) {
        System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-TransactionEnlistment." + msg);
    }

}
