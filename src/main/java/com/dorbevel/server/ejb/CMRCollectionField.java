/*
 * Lists the operations the container uses on a relationship collection field: adding, removing and
 * clearing items with or without marking the field dirty, and scope checks. It also covers
 * many-to-many updates and add or remove notifications, and the dirty-state calls. persist and
 * deleteEntries write the changes through a DataSourceConnection.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.Replaceable;

import java.sql.SQLException;

public interface CMRCollectionField extends Replaceable
{
    public void clear(boolean markDirty);
    public boolean add(Object item);
    boolean add(Object item, boolean markDirty, boolean checkScope);

    public void remove(int index);
    /**
     * removeFromDB and markDirty let callers choose whether the removal also reaches the database
     * and whether the field is flagged dirty.
     */
    public boolean remove(Object item, boolean removeFromDB, boolean markDirty);

    public void clearRemoved();

    public void deleteEntries(DataSourceConnection connection) throws SQLException;

    public Object getPrimaryKey();

    public DorbevelEntityContext __getContext();

    public Object[] getObjects();

    public boolean isImmutable();

    public void checkScope();

    public void persist(DataSourceConnection connection) throws SQLException;

    public void initializeObject(Object rel);

    public boolean isDirty();

    public void __clearDirty();

    void __setDirty(Object item);


    void updateManyToMany(Object item, boolean remove);

    void notifyRemovedObject(Object item);

    void notifyAddedObject(Object item);
}
