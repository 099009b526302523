package com.dorbevel.server;

import com.dorbevel.server.ejb.EntityContextID;
import com.dorbevel.server.ejb.EntityEJBObject;
import com.dorbevel.server.ejb.DorbevelEntityContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * A per transaction EJB bean cache.
 */
public class ApplicationServerTransactionHashBeanCache
implements ApplicationServerTransactionBeanCache{

    /**
     * contains all active beans. key:EntityContextID, values: List of
     * registered EntityBeans for the given ID
     */
    private HashMap map;

    /**
     * a cached version of all active entity beans
     */
    private List allBeans;
    private boolean allBeans_upToDate;

    public ApplicationServerTransactionHashBeanCache() {
        clear();
    }

    /**
     * Removes every entry identical to _bean, compared by reference rather than equals(), so
     * repeated registrations of the same object all go.
     */
    public void removeInstance(EntityEJBObject _bean) {
        EntityContextID _contextID = _bean.getContextID();
        List _list = (List) map.get(_contextID);
        if(_list==null)
            return;

        for(java.util.Iterator _iter = _list.iterator(); _iter.hasNext();) {
            if(_iter.next() == _bean) {
                _iter.remove();
                allBeans_upToDate = false;
            }
        }
    }


    public EntityEJBObject getEntityObject_AnyCopy(EntityContextID _contextID, boolean _remote) {
        List _list = (List) map.get(_contextID);
        if(_list==null)
            return null;

        for(int i=0;i<_list.size();i++) {
            EntityEJBObject aBean = (EntityEJBObject) _list.get(i);

            //we find one with the wrong copy, just ignore it
            if( aBean.isRemote != _remote)
                continue;

            //return the first matching copy
            return aBean;
        }
        return null;
    }

    public DorbevelEntityContext getEntityContext(EntityContextID _contextID) {
        List _list = (List) map.get(_contextID);
        if(_list==null)
            return null;

        //return the first registered copy that still holds a context
        for(int i=0;i<_list.size();i++) {
            DorbevelEntityContext aContext = ((EntityEJBObject)_list.get(i)).context;
            if(aContext!=null)
                return aContext;
        }
        return null;
    }

    public boolean registerBean(EntityEJBObject bean, boolean checkDuplicate) {
        return registerBean(bean, bean.getContextID(), checkDuplicate);
    }


    public List getAllbeans(boolean _clearCtxFlag) {
        // A stale cache is rebuilt and the context rule applied during the rebuild; an up-to-date
        // cache gets the same rule applied in place, so both paths give the same result.
        if(!allBeans_upToDate)
            construct_allBeans(_clearCtxFlag);
        else if(_clearCtxFlag) {
            //only the first bean per context ID keeps its context,
            //the context of every further copy is dropped
            java.util.Set _set = new HashSet();
            for(int i=0;i<allBeans.size();i++) {
                EntityEJBObject _entity = (EntityEJBObject) allBeans.get(i);
                DorbevelEntityContext _ctx = _entity.context;
                if(_ctx!=null) {
                    // Keyed by the bean's own getContextID(), not the map key, which registerBean
                    // may have been given separately.
                    if(_set.contains(_entity.getContextID()))
                        _entity.context = null;
                    else {
                        _ctx.canBeReleased = true;
                        _set.add(_entity.getContextID());
                    }
                }
            }
        }
        return allBeans;
    }

    public void removeAllInstances(EntityContextID _contextID) {
        if( map.remove(_contextID) != null )
            allBeans_upToDate = false;
    }


    private void  construct_allBeans(boolean _clearCtxFlag) {
        allBeans_upToDate = true;
        allBeans = new ArrayList();

        // One set spans all lists, so a context ID kept in one list drops the context of its
        // copies in any other list.
        java.util.Set _set = new HashSet();

        Iterator _iter = map.values().iterator();
        while(_iter.hasNext()) {
            List _beans = (List) _iter.next();
            if(_clearCtxFlag) {
                //only the first bean per context ID keeps its context,
                //the context of every further copy is dropped
                for(int i=0;i<_beans.size();i++) {
                    EntityEJBObject _entity = (EntityEJBObject) _beans.get(i);
                    DorbevelEntityContext _ctx = _entity.context;
                    if(_ctx!=null) {
                        if(_set.contains(_entity.getContextID()))
                            _entity.context = null;
                        else {
                            _ctx.canBeReleased = true;
                            _set.add(_entity.getContextID());
                        }
                    }
                }
            }
            // Beans are added whether or not their context was dropped; list order follows HashMap
            // iteration, not registration.
            allBeans.addAll(_beans);
        }
    }

    public void clear() {
        map = new HashMap();
        allBeans_upToDate = false;
    }

    public boolean registerBean(EntityEJBObject bean, EntityContextID _contextID, boolean checkDuplicate) {
        ArrayList _list = (ArrayList) map.get(_contextID);
        if(_list==null) {
            _list = new ArrayList();
            map.put(_contextID, _list);
        }
        else
            if(checkDuplicate) {
                // Reference comparison; with checkDuplicate false the same bean can be listed
                // twice.
                for(int i=0;i<_list.size();i++)
                    if(_list.get(i)==bean) return false;
        }

        //tag the allBeans list to be rebuilded, as we add the bean to the list
        allBeans_upToDate = false;

        _list.add(bean);
        return true;
    }

}
