package org.eclipse.maynstall.client.model.provider;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.maynstall.client.core.MaynstallActionException;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.maynstall.client.model.provider.internal.AbstractAttribute;
import org.eclipse.maynstall.client.model.provider.internal.DefaultSearchCriteria;
import org.eclipse.maynstall.client.model.provider.internal.LazyLoadingSet;
import org.eclipse.maynstall.client.model.provider.internal.ModelObjectFactory;
import org.eclipse.maynstall.client.model.provider.internal.ModelObjectMeta;
import org.eclipse.maynstall.client.model.provider.internal.ModelProviderActivator;
import org.eclipse.maynstall.client.model.provider.internal.ProxyObjectComparator;
import org.eclipse.maynstall.client.model.provider.internal.Tracing;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.eclipse.maynstall.model.annotations.DynamicExposure;
import org.eclipse.maynstall.model.core.CriteriaDepth;
import org.eclipse.maynstall.model.core.Depth;
import org.eclipse.maynstall.model.core.ExecuteResult;
import org.eclipse.maynstall.model.core.IAttribute;
import org.eclipse.maynstall.model.core.IBackgroundPopulateErrorHandler;
import org.eclipse.maynstall.model.core.IClassMeta;
import org.eclipse.maynstall.model.core.IModelContext;
import org.eclipse.maynstall.model.core.IModelContextChangeListener;
import org.eclipse.maynstall.model.core.IModelContextMeta;
import org.eclipse.maynstall.model.core.IModelContextPopulateListener;
import org.eclipse.maynstall.model.core.IModelContextProvider;
import org.eclipse.maynstall.model.core.IObjectMeta;
import org.eclipse.maynstall.model.core.IOptimisticLockingModelContext;
import org.eclipse.maynstall.model.core.IRefAttribute;
import org.eclipse.maynstall.model.core.ModelChangeOperation;
import org.eclipse.maynstall.model.core.ModelContextChangeEvent;
import org.eclipse.maynstall.model.core.ModelContextPopulateEvent;
import org.eclipse.maynstall.model.core.SearchCriteria;
import org.eclipse.maynstall.model.core.exceptions.AttributeException;
import org.eclipse.maynstall.model.core.exceptions.ModelContextException;
import org.eclipse.maynstall.model.core.exceptions.ModelObjectMetaException;
import org.eclipse.maynstall.model.core.exceptions.NoObjectException;
import org.eclipse.maynstall.model.core.exceptions.PersistException;
import org.eclipse.maynstall.model.core.exceptions.PopulateException;
import org.eclipse.maynstall.model.core.exceptions.RevisionCheckException;
import org.eclipse.maynstall.model.provider.common.BaseModelObjectMeta;
import org.eclipse.maynstall.model.provider.common.ModelChangeInspectorImpl;
import org.eclipse.maynstall.model.provider.common.ObjectMeta;
import org.eclipse.maynstall.model.provider.common.RevisionUtils;
import org.eclipse.maynstall.model.provider.common.proxy.IModelProxy;
import org.eclipse.maynstall.model.provider.common.util.DataTypeHandler;
import org.osgi.framework.Bundle;
import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.packageadmin.PackageAdmin;
import org.w3c.dom.Element;

/**
 * This file is the simplest representation of a model context.
 *
 */
public class DefaultClientModelContext implements IModelContextProvider, IOptimisticLockingModelContext
{
  private IModelContextMeta m_meta;
  
  /** Types for which the dynamic exposure populate trigger is bypassed */
  protected Set<Class> m_bypassPopulateTriggers = new HashSet<Class>();
  
  /** Maintains a reference to the tracked model listeners */
  protected Set<IModelContextChangeListener> m_modelChangeListeners = new HashSet<IModelContextChangeListener>();

  /** Maintains a reference to the tracked model listeners */
  protected Set<IModelContextPopulateListener> m_modelPopulateListeners = new HashSet<IModelContextPopulateListener>();

  /** This stores the "cached" object */
  protected Map<CacheKey,IModelProxy> m_contextCache = new HashMap<CacheKey, IModelProxy>();
  
  /** Objects pending delete, kept in the order they were deleted */
  protected List<IModelProxy> m_deleteObjects = new ArrayList<IModelProxy>();

  /**  This set is a tracker for a collection of changes that occurred while being within a transaction */
  protected Set<IModelProxy> m_newObjects = new HashSet<IModelProxy>(); //new objects that we just created

  /**  This set is a tracker for a collection of changes that occurred while being within a transaction */
  protected Set<IModelProxy> m_dirtyObjects = new HashSet<IModelProxy>(); //objects that were populated and are now dirty

  protected Set<IModelProxy> m_impliedDirtyObjects = new HashSet<IModelProxy>(); //objects non-NEW that had a change to a mapping collection

  /** This setting defines the default depth for all get types of calls */
  protected Depth m_defaultDepth = Depth.AttributesAndReferenceIDs;

  /** Whether gets and populates run without blocking the caller */
  private boolean m_nonBlocking;

  /** Used to enable/disable on demand loading */
  private boolean m_onDemandLoading = true;

  /** Controls whether this context receives change events from other contexts */
  private boolean m_receiveEventsFromOtherContexts = false;
  
  /** private classloader cache */
  private final Map<String, ClassLoader> m_pkgClassloaderCache = new HashMap<String, ClassLoader>();

  /** private class cache */
  private final Map<String, Class> m_classCache = new HashMap<String, Class>();

  private boolean m_contextManaged;

  private IModelContext m_parentContext;
  
  private NotifyChangesJob m_notifyChanges;
  
  /** This field defines if the revision number is checked before updating an object */
  private boolean m_checkRevisionConflict = false;
  
  /** A user defined change set description */
  private String m_contextDescription;

  /**
   * The default depth is reset to AttributesAndReferenceIDs on every init.
   */
  public void init(IModelContext parentContext, IConfigurationElement config, boolean contextManaged)
  {
    m_meta = new DefaultModelContextMeta(parentContext,this);
    m_contextManaged = contextManaged;
    m_defaultDepth = Depth.AttributesAndReferenceIDs;
    m_parentContext = parentContext;
  }

  public synchronized void addModelChangeListener(IModelContextChangeListener listener)
  {
    m_modelChangeListeners.add(listener);
  }

  public synchronized void addModelPopulateListener(IModelContextPopulateListener listener)
  {
    m_modelPopulateListeners.add(listener);
  }

  /**
   * The new object goes only into m_newObjects. It is cached under an id only after persist has
   * received one from the server.
   */
  public synchronized <T> T create(final Class<T> type) throws Exception
  {
    T poc = null; // Persistent object context
    
    synchronized (m_newObjects)
    {
      poc = (T) ModelObjectFactory.createModelObject(type, m_meta);
      ((ModelObjectMeta)((IModelProxy)poc).$MAYNSTALL_getModelObjectMeta()).markNew();
      
      //Add all proxies to the new list. This way we can persist all objects together and also support circular references
      m_newObjects.add((IModelProxy)poc);
    }

    return poc;
  }

  /**
   * Deletes an object. The object is populated first so its references are known and it can be
   * removed from their mapping collections. An object created in this context and not yet
   * persisted is only dropped from the new list and never sent to the server.
   */
  public synchronized void delete(final Object pojo) throws ModelContextException
  {
    IModelProxy proxy = getProxy(pojo);
    
    //Populate so the references of the object can be disassociated
    populateIfNeeded(proxy);

    synchronized (m_deleteObjects)
    {
      if(!m_newObjects.remove(proxy))
      {
        m_deleteObjects.add(proxy);
      }
      // A pending delete is sent by id only, never also as an update.
      m_dirtyObjects.remove(proxy);
      m_impliedDirtyObjects.remove(proxy);

      ((ModelObjectMeta)proxy.$MAYNSTALL_getModelObjectMeta()).markDeleted();

      try
      {
        // The object is already marked deleted when unlinking fails.
        disassociateObject(pojo);
      }
      catch (final Throwable e)
      {
        throw new ModelContextException("There was an error disassociating the object.", e);
      }
    }
  }
  
  private IModelProxy getProxy(final Object pojo) throws ModelContextException
  {
    IModelProxy proxy;
    if(pojo instanceof IModelProxy)
    {
      proxy = (IModelProxy)pojo;
    }
    else
    {
      throw new ModelContextException(pojo + " is not associated with this context." );
    }
    
    return proxy;
  }

  public <T> T get(final Class<T> modelInterface, final Object identifier) throws ModelContextException
  {
    return get(modelInterface, identifier, m_defaultDepth);
  }

  /**
   * Returns the cached proxy if there is one, or null if it is pending delete. Otherwise it caches
   * a new proxy and loads it outside the cache lock. A missing object is uncached and gives null,
   * and a failed load is uncached and rethrown.
   */
  public <T> T get(final Class<T> modelInterface, final Object identifier, final CriteriaDepth depth) throws ModelContextException
  {
    final CacheKey key = new CacheKey(modelInterface, identifier);
    T poc = null;

    synchronized(m_contextCache)
    {
      // If the object was previously obtained, return it immediately, unless it is pending delete.
      poc = (T) m_contextCache.get(key);
      
      if (poc != null)
      {
          synchronized(m_deleteObjects)
          {
            if (m_deleteObjects.contains(poc))
            {
              return null;
            }
            return poc;
          }
      }
      
      poc = createAndSetID(modelInterface, identifier);
      m_contextCache.put(key, (IModelProxy)poc);
    }
    
    try
    {
      populateInternal((IModelProxy)poc, depth);
    }
    catch (final NoObjectException e)
    {
      synchronized(m_contextCache)
      {
        m_contextCache.remove(key);
      }
      poc = null;
    }
    catch (final PopulateException e)
    {
      synchronized(m_contextCache)
      {
        m_contextCache.remove(key);
      }
      throw new ModelContextException("Error populating object" + " [" + modelInterface.getName() + " - " + identifier + "]", e);
    }

    return poc;
  }
  
  /**
   * Like the CriteriaDepth variant, but with Depth.Lazy or in non-blocking mode the proxy is
   * cached and returned without any server call.
   */
  public <T> T get(final Class<T> modelInterface, final Object identifier, Depth depth) throws ModelContextException
  {
    T poc = null;

    CacheKey key = null;

    // Lock order is the context, then the cache, then the delete list.
    synchronized(this)
    {
      key = new CacheKey(modelInterface, identifier);
      synchronized(m_contextCache)
      {
        // If the object was previously obtained, return it immediately, unless it is pending delete.
        poc = (T) m_contextCache.get(key);
        if (poc != null)
        {
            synchronized(m_deleteObjects)
            {
              if (m_deleteObjects.contains(poc))
              {
                return null;
              }
              else
              {
                return poc;
              }
            }
        }

        //create if it doesn't exist
        poc = createAndSetID(modelInterface, identifier);
        m_contextCache.put(key, (IModelProxy)poc);
      }
    }
    // Obtain and incarnate the object immediately, based on the current depth
    if (!isNonBlocking() && (depth != Depth.Lazy))
    {
        // This is not in a sync block to enable concurrent populates
        try
        {
          populateInternal((IModelProxy)poc, new CriteriaDepth(depth));
        }
        catch (final NoObjectException e)
        {
            synchronized(m_contextCache)
            {
              m_contextCache.remove(key);
            }
          return null;
        }
        catch (final PopulateException e)
        {
            synchronized(m_contextCache)
            {
              m_contextCache.remove(key);
            }
          throw new ModelContextException("Error populating object" + " [" + modelInterface.getName() + " - " + identifier + "]", e);
        }
    }
    return poc;
  }

  /**
   * Resolves a node to a cached or new proxy without loading it.
   */
  public Object get(Element rootNode) throws Exception
  {
    Class type = resolveClass(rootNode.getAttribute("type"));
    Object id = getId(rootNode, m_meta.getClassMeta(type));
    return get(type, id, Depth.Lazy);
  }

  /**
   * This will create the object and ensure that there is a basic object in the object meta.
   * 
   * @param <T> this is the model interface
   * @param modelInterface 
   * @param identifier
   * @return the new, unpopulated model object
   * @throws ModelContextException 
   */
  private <T> T createAndSetID(final Class<T> modelInterface, final Object identifier) throws ModelContextException
  {
    T poc = null;
    try
    {
      poc = (T) ModelObjectFactory.createModelObject(modelInterface, m_meta);
      ((ModelObjectMeta)((IModelProxy)poc).$MAYNSTALL_getModelObjectMeta()).setInternalId(identifier);
    }
    catch (final Throwable e)
    {
      throw new ModelContextException("There was an error initializing " + modelInterface.getName() + " with Id = " + identifier, e);
    }
    return poc;
  }

  public IModelContextMeta getMeta()
  {
    return m_meta;
  }

  /**
   * Implied-dirty objects do not count here.
   */
  public boolean isDirty()
  {
    if (m_newObjects.isEmpty() && m_deleteObjects.isEmpty() && m_dirtyObjects.isEmpty())
    {
      return false;
    }
    else
    {
      return true;
    }
  }

  public boolean isNonBlocking()
  {
    return m_nonBlocking;
  }

  public boolean isOnDemandLoading()
  {
    return m_onDemandLoading;
  }

  /**
   * If the object's type and id are already cached, the given proxy itself is returned, not the
   * cached instance. Otherwise it is fetched at the given depth, which gives null for an object
   * the server no longer holds. Anything that is not a proxy gives null.
   */
  public Object join(Object proxy, Depth depth) throws Exception
  {
    if (proxy instanceof IModelProxy)
    {
      IModelProxy p = (IModelProxy)proxy;
      BaseModelObjectMeta meta = p.$MAYNSTALL_getModelObjectMeta();
      CacheKey key = new CacheKey(meta.getType(),meta.getId());
      
      synchronized(m_contextCache)
      {
        if (m_contextCache.containsKey(key))
        {
          return proxy;
        }
      }
      return get(meta.getType(), meta.getId(), depth);
    }
    return null;
  }
  
  public boolean isCheckForRevisionConflicts()
  {
    return m_checkRevisionConflict;
  }

  public void setCheckForRevisionConflicts(boolean checkForRevisionConflicts)
  {
    m_checkRevisionConflict = checkForRevisionConflicts;
  }

  /**
   * Sends every pending change in one "model" request. Deletes are written first, then all
   * creates, then updates. Objects that are only implied dirty are sent nowhere; they appear only
   * in the change event fired at the end. On any exception the pending lists are left as they
   * were, so nothing is marked persisted. Creates and deletes on other threads wait until it is
   * done.
   */
  public synchronized void persist() throws PersistException, Exception
  {
    // Number of objects sent to the server
    int objectCount = 0;
    
    // Condense all of our changes into a series of actions, where each element is a transaction
    final MaynstallActionRequest aur = new MaynstallActionRequest();
    aur.setAction("model");
    final Element rootNode = aur.getRequestData();

    if (m_contextDescription != null)
    {
      rootNode.setAttribute("description", m_contextDescription);
    }

    List<SearchCriteria> _criterias = new ArrayList();
    
    List<ModelContextChangeEvent.ModelObjectChange> changes = new ArrayList<ModelContextChangeEvent.ModelObjectChange>();

    Map<Integer, IModelProxy> _newObjectsMap = new TreeMap<Integer, IModelProxy>(); //Map of objects to be created
    Map<CacheKey, IModelProxy> _dirtyObjects = new HashMap<CacheKey, IModelProxy>(); //Map of objects to be updated
    
    Map<IModelProxy, Integer> _objectsToIndex = new HashMap<IModelProxy, Integer>(); //Map of indexes for created objects
    // New objects get temporary ids 1..n in the iteration order of m_newObjects. With three new
    // objects the ids are 1, 2 and 3. The TreeMap keeps them in that order, and the reverse map
    // gives each proxy its index.
    int index = 0;
    for (final IModelProxy modelObject : m_newObjects)
    {
      index++;
      _newObjectsMap.put(index, modelObject);
      _objectsToIndex.put(modelObject, index);
    }

    // Loop through all objects pending delete
    for (IModelProxy modelObject : m_deleteObjects)
    {
      // A pending delete is sent by id only. The proxy's own data is not written.
      final DefaultSearchCriteria<?> xsc = new DefaultSearchCriteria(modelObject.$MAYNSTALL_getModelObjectMeta().getType(), DefaultSearchCriteria.Type.delete, m_parentContext);
      xsc.setId(modelObject.$MAYNSTALL_getModelObjectMeta().getIDMeta());
      xsc.toQueryLanguage(rootNode);

      objectCount++;
      changes.add(new ModelContextChangeEvent.ModelObjectChange(ModelChangeOperation.Delete, modelObject.$MAYNSTALL_getModelObjectMeta().getType().getName(), m_meta.getId(modelObject)));
      
    }
    
    /*
     * Since new objects might reference each other, each one gets a temporary index as its id,
     * which the server maps back to the assigned id.
     */
    for (final IModelProxy modelObject : _newObjectsMap.values())
    {
      final DefaultSearchCriteria<?> xsc = new DefaultSearchCriteria(modelObject.$MAYNSTALL_getModelObjectMeta().getType(), DefaultSearchCriteria.Type.create, m_parentContext);
      // The temporary id goes out as text ("1", "2", ...), and the server echoes it in the "newid"
      // attribute of each "created" node.
      final String newID = _objectsToIndex.get(modelObject) + "";
      xsc.setNewId(newID);

      ((ModelObjectMeta)getMeta().getModelObjectMeta(modelObject)).setAssignedID(newID);
      xsc.setProxy(modelObject);
      _criterias.add(xsc);
      
      objectCount++;
    }
    // Serialised only after every new object has had its assigned id set above, so a new object
    // can be written with a reference to another new object that comes later in the order.
    for(SearchCriteria xsc : _criterias)
    {
      xsc.toQueryLanguage(rootNode);
    }
    
    // Process the dirty objects
    for (final IModelProxy modelObject : m_dirtyObjects)
    {
      // Each update is also recorded under its type name and id. The "updated" nodes in the
      // response are matched against that key to apply new revisions.
      final DefaultSearchCriteria<?> xsc = new DefaultSearchCriteria(modelObject.$MAYNSTALL_getModelObjectMeta().getType(), DefaultSearchCriteria.Type.update, m_parentContext);
      xsc.setProxy(modelObject);
      xsc.toQueryLanguage(rootNode);

      objectCount++;

      //Add this for easy access below
      _dirtyObjects.put(new CacheKey(modelObject.$MAYNSTALL_getModelObjectMeta().getType(), modelObject.$MAYNSTALL_getModelObjectMeta().getId()), modelObject);
    
      ModelChangeInspectorImpl impl = new ModelChangeInspectorImpl(modelObject);
      Set properties = impl.getChangedProperties();
      Set references = impl.getChangedReferences();
      Set collections = impl.getChangedCollections();
      
      changes.add(new ModelContextChangeEvent.ModelObjectChange(ModelChangeOperation.Update, modelObject.$MAYNSTALL_getModelObjectMeta().getType().getName(), m_meta.getId(modelObject),properties,references,collections));
      }
    
    //For mapping dirties
    for (final IModelProxy modelObject : m_impliedDirtyObjects)
    {
      ModelChangeInspectorImpl impl = new ModelChangeInspectorImpl(modelObject);
      Set properties = impl.getChangedProperties();
      Set references = impl.getChangedReferences();
      Set collections = impl.getChangedCollections();
      
      changes.add(new ModelContextChangeEvent.ModelObjectChange(ModelChangeOperation.Update, modelObject.$MAYNSTALL_getModelObjectMeta().getType().getName(), m_meta.getId(modelObject),properties,references,collections));
    }
    
    // When there are no deletes, creates or updates, no request is sent, but the lists are still
    // cleared and implied-dirty changes are still reported.
    if (objectCount > 0)
    {
      MaynstallActionResponse response;

      if (Tracing.DEBUG_COMMUNICATION)
      {
        System.out.println("Outgoing request: " + MaynstallElements.getElementAsString(rootNode));
      }
      
      try
      {
        response = aur.execute();
      }
      catch (final Exception e)
      {
        // Only the server-side exception class name is checked. Revision conflicts and objects
        // deleted elsewhere are rethrown as their own types, and everything else becomes a
        // PersistException.
        if (e instanceof MaynstallActionException)
        {
          MaynstallActionException mae = (MaynstallActionException)e;
          String serverSideExceptionName = mae.getServerSideExceptionClassName();
          if (serverSideExceptionName.equals(RevisionCheckException.class.getName()))
          {
            throw new RevisionCheckException(objectCount + " objects was changed independently.");
          }
          if (serverSideExceptionName.equals(NoObjectException.class.getName()))
          {
            throw new NoObjectException(" objects was deleted independently.");
          }
        }
        throw new PersistException("Error persisting changes to [" + objectCount + "] objects", e);
      }
      
      if (Tracing.DEBUG_COMMUNICATION)
      {
        System.out.println("Incoming request: " + MaynstallElements.getElementAsString(response.getResponseData()));
      }

      // Track which new objects the server has not confirmed
      Set<IModelProxy> notCreated = new HashSet<IModelProxy>();
      // Starts with every new object. Each one confirmed by a "created" node is removed, so
      // whatever remains was not created by the server.
      notCreated.addAll(m_newObjects);
      if (response.getResponseData() != null)
      {
        for (Iterator i=MaynstallElements.findChildren(response.getResponseData(),"created").iterator();i.hasNext();)
        {
          Element newNode = (Element)i.next();
          
          //Get the tempId
          int tempId = Integer.parseInt(newNode.getAttribute("newid"));
          //Get the assigned id
          Object assignedID = newNode.getAttribute("id");
          
          // "newid" must parse as an int. The Integer key is autoboxed, so it finds the entry put
          // under the same index.
          IModelProxy object = _newObjectsMap.get(tempId);
          notCreated.remove(object);

          //Assign the id given by the server
          Object proxyID = getId(newNode, m_meta.getModelObjectMeta(object));
          // Replaces the temporary id with the id the server assigned. The object is cached under
          // that real id only from this point on.
          m_meta.setId(object, proxyID);

          Class objectType = object.$MAYNSTALL_getModelObjectMeta().getType();
          //Add this object to the cache of items.
          synchronized(m_contextCache)
          {
            m_contextCache.put(new CacheKey(objectType, proxyID), object);
          }
          changes.add(new ModelContextChangeEvent.ModelObjectChange(ModelChangeOperation.Create, objectType.getName(),m_meta.getId(object)));
        }
        
        for (Iterator i=MaynstallElements.findChildren(response.getResponseData(),"updated").iterator();i.hasNext();)
        {
          Element updatedNode = (Element)i.next();
          String type = updatedNode.getAttribute("type");
          CacheKey cacheKey = new CacheKey(type, getId(updatedNode, m_meta.getClassMeta(resolveClass(type))));
          String updatedRevision = updatedNode.getAttribute("updatedRevision");
          // An empty "updatedRevision" attribute leaves the local revision unchanged.
          if (updatedRevision.length() > 0)
          {
            IModelProxy pojo = _dirtyObjects.get(cacheKey);
            if (pojo != null)
            {
              RevisionUtils.setRevision(pojo.$MAYNSTALL_getModelObjectMeta(), Integer.parseInt(updatedRevision));
            }
          }
        }
      }
      
      // Thrown after ids were already assigned and objects cached, but before any list is cleared.
      if (!notCreated.isEmpty())
      {
        throw new PersistException("Error persisting new objects; [" + notCreated.size() + "] not created");
      }
    }

    //Remove deleted objects from the cache
    synchronized(m_contextCache)
    {
      for (IModelProxy o : m_deleteObjects)
      {
        // A proxy can be cached under more than one key. Removing while iterating the key set
        // would throw ConcurrentModificationException, so each removal breaks out and the scan
        // restarts until the value is gone.
        while (m_contextCache.containsValue(o))
        {
          for(CacheKey k : m_contextCache.keySet())
          {
            if (m_contextCache.get(k).equals(o))
            {
              m_contextCache.remove(k);
              break;
            }
          }
        }
      }
    }

    // Now clean
    m_deleteObjects.clear();

    // Marking persisted comes after the request succeeded and all created ids are known.
    for (Object o : m_newObjects)
    {
      ((ModelObjectMeta)m_meta.getModelObjectMeta(o)).markPersisted();
    }
    m_newObjects.clear();

    for (Object o : m_dirtyObjects)
    {
      ((ModelObjectMeta)m_meta.getModelObjectMeta(o)).markPersisted();
    }
    m_dirtyObjects.clear();
    
    m_impliedDirtyObjects.clear();

    // For lazy loading optimization
    synchronized(m_contextCache)
    {
      for (IModelProxy o : m_contextCache.values())
      {
        o.$MAYNSTALL_getModelObjectMeta().rehashSetsIfNeeded();
      }
    }
    
    // Listeners get one event holding all deletes, updates and creates, and only once the whole
    // persist has succeeded.
    if (!changes.isEmpty())
    {
      fireModelContextChanged(new ModelContextChangeEvent(this,changes.toArray(new ModelContextChangeEvent.ModelObjectChange[changes.size()]),true));
    }
  }

  public Object populate(final Object target, final Depth depth, final boolean synch) throws Exception
  {
    if (synch || !getMeta().hasAllData(target))
    {
      populateInternal(getProxy(target), new CriteriaDepth(depth));
    }
    return target;
  }

  /**
   * Applies change events from elsewhere. Deletes are dropped from the cache and unlinked from
   * their references at once. Creates and updates are reloaded together in one request at
   * AttributesAndReferenceIDs depth. Errors other than PopulateException are wrapped in one.
   */
  public void refresh(ModelContextChangeEvent.ModelObjectChange[] changes) throws Exception
  {
    final Map<CacheKey, Depth> keys = new HashMap<CacheKey, Depth>();
    Object o = null;
    try
    {
      for (ModelContextChangeEvent.ModelObjectChange change : changes)
      {
        // The key is built from the class name carried by the change, so it matches cache keys
        // built from the Class.
        CacheKey key = new CacheKey(change.interfaceClass, change.identifier);
        
        switch(change.type)
        {
          case Create:
            // We want to refresh that object... so we're gonna get it
            keys.put(key, Depth.AttributesAndReferenceIDs);
            break;
          case Delete:
            synchronized(m_contextCache)
            {
              //Let's go ahead and remove anything in the cache for this
              o = m_contextCache.get(key);
              if(o!=null)
              {
                m_contextCache.remove(key);
              }
            }
            //This object was deleted. Immediately clear its places in memory.
            if(o!=null)
            {
              disassociateObject(o);
            }
            break;
          // The cached copy is unlinked from its populated mapping collections before the reload,
          // and it is linked again after the new data has arrived.
          case Update:
            // We want to refresh that object... so we're gonna get it
            keys.put(key, Depth.AttributesAndReferenceIDs);
            synchronized(m_contextCache)
            {
              o = m_contextCache.get(key);
            }
            if(o!=null)
            {
              disassociateObject(o);
            }
            break;
        }
      }
      
      // If the keyset is not empty
      if(!keys.isEmpty())
      {
        // Sent only when at least one create or update was queued.
        final MaynstallActionRequest aur = new MaynstallActionRequest();
        aur.setAction("model");
        final Element queryNode = aur.getRequestData();
  
        for (final CacheKey key : keys.keySet())
        {
          final DefaultSearchCriteria<?> xsc = new DefaultSearchCriteria(resolveClass(key.interfaceClass), DefaultSearchCriteria.Type.get, m_parentContext);
          xsc.setId(key.identifier);
          xsc.setDepth(new CriteriaDepth(keys.get(key)));
          xsc.toQueryLanguage(queryNode);
        }
        
        MaynstallActionResponse response = null;

        if (Tracing.DEBUG_COMMUNICATION)
        {
          System.out.println("Outgoing request: " + MaynstallElements.getElementAsString(queryNode));
        }
        response = aur.execute();
        if (Tracing.DEBUG_COMMUNICATION)
        {
          System.out.println("Incoming request: " + MaynstallElements.getElementAsString(response.getResponseData()));
        }
        
        // Extract all of the objects and populate them... They will have priority in the cache.
        final List<IModelProxy> objects = extractObjectsFromResult(response);
        
        final Map<CacheKey,IModelProxy> requestedObjects = new HashMap<CacheKey,IModelProxy>();
  
        for(IModelProxy o2: objects)
        {
          requestedObjects.put(new CacheKey(o2.$MAYNSTALL_getModelObjectMeta().getType(),m_meta.getId(o2)), o2);
        }
  
        //Every created or updated object must have been returned by the server
        for (final ModelContextChangeEvent.ModelObjectChange change : changes)
        {
          // Deleted objects are not requested. Every other change in the batch must have its object
          // in the response, otherwise the whole refresh fails.
          CacheKey key = new CacheKey(change.interfaceClass, change.identifier);
          Object object = requestedObjects.get(key);
          if (object == null && change.type != ModelChangeOperation.Delete)
          {
            throw new PopulateException("Not all objects refreshed correctly; missing" +
                    " [" + key.interfaceClass + " - " + (key.identifier) + "]");
          }
          
          // Reloaded objects are added back to their references' populated mapping collections.
          switch(change.type)
          {
            case Create:
            case Update:
            	associateObject(object);
            break;
            case Delete:
            break;
          }
  
        }
        
        //We refreshed an object from the server
        fireModelContextPopulated(new ModelContextPopulateEvent(this,objects.toArray()));
      }
    }
    catch (final PopulateException e)
    {
      throw e;
    }
    catch (final Throwable e)
    {
      throw new PopulateException("Error refreshing objects",e);
    }
  }
  
  /**
   * Turns each "object" node into its cached proxy and fills it from the node. A response with no
   * data gives an empty list. Objects pending delete are neither filled nor returned.
   */
  public List<IModelProxy> extractObjectsFromResult(final MaynstallActionResponse response)
  {
    final List<IModelProxy> objects = new ArrayList<IModelProxy>();
    
    Element responseRoot = response.getResponseData();
    if (responseRoot == null)
    {
      return objects;
    }
    
    for (final Object o : MaynstallElements.findChildren(responseRoot,"object"))
    {
      Element objectNode = (Element) o;
      try
      {
        // Resolves lazily, so this returns the already cached proxy for that type and id, or
        // caches a new empty one, without another server call.
        final IModelProxy proxy = (IModelProxy) get(objectNode);
        if (proxy != null)
        {
          // Pending deletes keep their local state even if the server still returns them.
          if(!m_deleteObjects.contains(proxy))
          {
            objects.add(proxy);
            proxy.$MAYNSTALL_fromDOM(objectNode);
          }
        }
      }
      catch (Throwable e)
      {
        // Objects already filled earlier in the loop stay filled when a later node fails.
        throw new PopulateException("Error instantiating [" + objectNode.getAttribute("type") + " - " + objectNode.getAttribute("id") + "]",e);
      }
    }
    
    
    return objects;
  }

  void printResponse(Element response)
  {
    try
    {
      Transformer aTransformer = TransformerFactory.newInstance().newTransformer();
      Source src = new DOMSource(response.getOwnerDocument());
      StringWriter sw = new StringWriter();
      Result dest = new StreamResult(sw);
      aTransformer.transform(src, dest);
      String out = sw.toString();
      
      System.out.println("CLIENT RESPONSE ::");
      System.out.println(out);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Builds the id from a node. A plain id comes from the "id" attribute, converted to the id type.
   * A composite id comes from an "id" child element: its type needs a no-argument constructor, and
   * each child's "key" attribute names the property that receives the converted text.
   */
  Object getId(Element rootNode, IClassMeta classMeta) throws Exception
  {
    Object id = null;
    
    final Element idNode = MaynstallElements.findFirstChild(rootNode,"id");
    if (idNode == null)
    {
      id = DataTypeHandler.handle(rootNode.getAttribute("id"), classMeta.getIDMeta().getType());
    }
    else
    {
      // Composite id: fill each keyed property of a new id instance
      id = classMeta.getIDMeta().getType().newInstance();
      IObjectMeta objectMeta = new ObjectMeta(id);
      for (final Object item : new MaynstallElements(idNode.getChildNodes()))
      {
        Element piece = (Element) item;
        // An unknown key yields no attribute meta.
        IAttribute attribute = objectMeta.getPropertyMeta(piece.getAttribute("key"));
        attribute.setValue(DataTypeHandler.handle(MaynstallElements.extractText(piece), attribute.getType()));
      }
      
    }
    return id;
  }
  
  /**
   * Adds the object to the populated mapping collections of its references.
   * @param object
   * @throws ModelContextException 
   * @throws ModelObjectMetaException
   */
  private void associateObject(final Object object) throws ModelContextException, ModelObjectMetaException
  {
    // Only populated mapping collections are touched. Unpopulated ones will pick the object up
    // when they are loaded.
    final IModelProxy proxy = getProxy(object);
    final IRefAttribute[] references = proxy.$MAYNSTALL_getModelObjectMeta().getReferences();
    
    for (final IRefAttribute anAttributeMeta : references)
    {
      LazyLoadingSet mappingCollection = (LazyLoadingSet) anAttributeMeta.getMappingCollection();
      // A reference without a mapping collection is skipped.
      if (mappingCollection != null && mappingCollection.isPopulated())
      {
        mappingCollection.internalAdd(proxy);
      }
    }
  }
  
  /**
   * Resets the whole context.
   * @param poj
   */
  public void removeFromContext(Object poj)
  {
    reset();
  }
    
  public void removeModelChangeListener(final IModelContextChangeListener listener)
  {
    m_modelChangeListeners.remove(listener);
  }

  public void removeModelPopulateListener(final IModelContextPopulateListener listener)
  {
    m_modelPopulateListeners.remove(listener);
  }

  public void reset()
  {
    synchronized (m_newObjects)
    {
      m_newObjects.clear();
    }
    synchronized (m_deleteObjects)
    {
      m_deleteObjects.clear();
    }
    synchronized (m_dirtyObjects)
    {
      m_dirtyObjects.clear();
    }
    m_impliedDirtyObjects.clear();
    synchronized (m_contextCache)
    {
      m_contextCache.clear();
    }
  }

  /**
   * Attempts to search for the model class using a very exhaustive search of the classpath
   * until the class is found.
   */
  public Class resolveClass(String name) throws ClassNotFoundException
  {
    // Lookup order: the class cache, the class loader cached for the package, the bundle that
    // exports the package in OSGi, and finally this class's own loader. Every success caches both
    // the class and its package's loader.
    Class c = m_classCache.get(name);
    if(c!=null)
    {
      return c;
    }
    
    PackageAdmin packageAdmin = ModelProviderActivator.getPackageAdmin();

    // A name without a package cannot be mapped to an exported package.
    int index = name.lastIndexOf(".");
    if(index==-1)
    {
      throw new ClassNotFoundException(name);
    }
    
    String pkgName = name.substring(0, index);
    //Attempt to obtain the classloader
    ClassLoader clazzLoader = m_pkgClassloaderCache.get(pkgName);
    
    ExportedPackage ep = packageAdmin.getExportedPackage(pkgName);

    // A loader cached for the package is tried even if the package is now exported elsewhere.
    if (clazzLoader != null)
    {
      //We've got it! Fast!
      c = clazzLoader.loadClass(name);
    }
    else if (ep != null)
    {
      Bundle b = Platform.getBundle(ep.getExportingBundle().getSymbolicName());
      if (b != null)
      {
        c = b.loadClass(name);
      }
      else
      {
        throw new ClassNotFoundException(name + " (exporting bundle not found)");
      }
    }
    else
    {
      //Fall back to our own classloader
      c = this.getClass().getClassLoader().loadClass(name);
    }

    //Populate the cache.
    m_pkgClassloaderCache.put(pkgName,c.getClassLoader());
    m_classCache.put(name,c);
    
    return c;
  }

  public <T> Object[] search(SearchCriteria<T> criteria) throws ModelContextException
  {
    return searchInternal((DefaultSearchCriteria<T>)criteria);
  }
  
  /**
   * Runs a search in three steps. The request is built under the context lock, executed without
   * the lock so other calls can proceed, and the result is applied under the lock again.
   */
  private <T> Object[] searchInternal(DefaultSearchCriteria<T> criteria) throws ModelContextException
  {
    MaynstallActionRequest aur;
    Element queryNode;
    boolean custom = false;
    synchronized (this)
    {
      // Recording the searched type here lets resolveClass find it, and any class in the same
      // package, without searching bundles.
      if(!m_classCache.containsKey(criteria.getType().getName()))
      {
        String name = criteria.getType().getName();
        m_classCache.put(name,criteria.getType());
        
        String pkgName = name.substring(0, name.lastIndexOf("."));
        m_pkgClassloaderCache.put(pkgName, criteria.getType().getClassLoader());
      }
      
      if (criteria.getDepth().isCustom())
      {
        custom = true;
      }
      
      aur = new MaynstallActionRequest();
      aur.setDebugDescription("searching for {0}", new Object[] {criteria});
      aur.setAction("model");
      
      queryNode = aur.getRequestData();
      try
      {
        criteria.toQueryLanguage(queryNode);
      }
      catch (Exception e)
      {
        throw new ModelContextException("There was an error while converting the SearchCriteria to DOM.", e);
      }
    }
    
    MaynstallActionResponse response = null;

    if (Tracing.DEBUG_COMMUNICATION)
    {
      System.out.println("Outgoing request: " + MaynstallElements.getElementAsString(aur.getRequestData()));
    }
    
    try
    {
      response = aur.execute();
    }
    catch (Throwable e)
    {
      throw new PopulateException("Error running query for [" + criteria.getType() + "]",e);
    }
    
    if (Tracing.DEBUG_COMMUNICATION)
    {
      System.out.println("Incoming request: " + MaynstallElements.getElementAsString(response.getResponseData()));
    }
    
    synchronized (this)
    {
      // Extract all of the objects and populate them... They will have priority in the cache.
      final List<IModelProxy> objects = extractObjectsFromResult(response);
  
      // Results are ordered and deduplicated by ProxyObjectComparator, so two proxies it treats as
      // equal appear once.
      Set criteriaResults = new TreeSet(new ProxyObjectComparator());
      if(DefaultSearchCriteria.Type.query.equals(criteria.getCriteriaType()))
      {
        Element queryNode2 = MaynstallElements.findFirstChild(response.getResponseData(), "query");
        if (queryNode2 == null)
        {
          throw new PopulateException("Invalid model result set for query[" + criteria.getType() + "]");
        }
  
        Class rootType = null;
        try
        {
          rootType = resolveClass(queryNode2.getAttribute("type"));
        }
        catch (ClassNotFoundException e)
        {
          throw new PopulateException(e);
        }
    
        for (final Object object : MaynstallElements.findChildren(queryNode2, "ref"))
        {
          IModelProxy proxy = null;
          Element element = (Element)object;

          try
          {
            // Check to see if the reference type is set to something else than the root type
            Class type = rootType;
            // A "type" attribute on a "ref" overrides the root type from the "query" node, so
            // results of subtypes are resolved to their own class.
            if (element.hasAttribute("type"))
            {
              type = resolveClass(element.getAttribute("type"));
            }
    
            proxy = (IModelProxy)get(type,getId(element, m_meta.getClassMeta(type)), Depth.Lazy);
          }
          catch (Exception e)
          {
            throw new ModelContextException("There was an error creating the proxy", e);
          }
          
          
          // A ref whose object is pending delete is left out of the results.
          if (proxy != null)
          {
            //register the return variable
            if(!m_deleteObjects.contains(proxy))
            {
              ModelObjectMeta meta = (ModelObjectMeta) proxy.$MAYNSTALL_getModelObjectMeta();

              if (custom)
              {
                meta.setCustomDepth(criteria.getDepth());
              }
  
              criteriaResults.add(proxy);
            }
          }
        }
      }
  
      //Compare to new list
      for (IModelProxy proxy : m_newObjects)
      {
        // New objects not yet persisted are matched locally, so a search also returns this
        // context's unsaved creations.
        if (criteria.matches(proxy))
        {
          criteriaResults.add(proxy);
        }
      }
  
      //Report the populated objects to the listeners
      fireModelContextPopulated(new ModelContextPopulateEvent(this,objects.toArray()));

      return criteriaResults.toArray();
    }
    
  }

  /**
   * Utility to return any error handlers associated with the background populate.
   * 
   * @param proxy 
   * @return a set of populate error handlers, or null if there are none
   */
  private Set<IBackgroundPopulateErrorHandler> getBackgroundPopulateErrorHandler(IModelProxy proxy)
  {
    Set<IBackgroundPopulateErrorHandler> statusHandlers = new HashSet<IBackgroundPopulateErrorHandler>();
    for (final IModelContextPopulateListener listener : m_modelPopulateListeners)
    {
      if (listener instanceof IBackgroundPopulateErrorHandler)
      {
        // Add the listener
        statusHandlers.add((IBackgroundPopulateErrorHandler) listener);
      }
    }

    if (!statusHandlers.isEmpty())
    {
      return statusHandlers;
    }
    return null;
  }

  public void setDefaultDepth(final Depth depth)
  {
    m_defaultDepth = depth;
  }

  /**
   * If set to true, this will enable the non-block execution path.
   * 
   * @param enabled 
   */
  public void setNonBlocking(final boolean enabled)
  {
    m_nonBlocking = enabled;
  }

  public void setOnDemandLoading(final boolean enabled)
  {
    m_onDemandLoading = enabled;
  }

  public void setReceiveEventsFromOtherContexts(final boolean newValue)
  {
    m_receiveEventsFromOtherContexts = newValue;
  }

  public boolean isReceivingEventsFromOtherContexts()
  {
    return m_receiveEventsFromOtherContexts;
  }
  
  /**
   * Removes the object from the populated mapping collections of its references.
   * @param object
   * @throws ModelContextException 
   * @throws AttributeException
   * @throws ModelObjectMetaException
   */
  private void disassociateObject(final Object object) throws ModelContextException, AttributeException, ModelObjectMetaException
  {
    final IModelProxy proxy = getProxy(object);
    final IRefAttribute[] references = proxy.$MAYNSTALL_getModelObjectMeta().getReferences();

    for (final IRefAttribute anAttributeMeta : references)
    {
      final LazyLoadingSet mappingCollection = (LazyLoadingSet) anAttributeMeta.getMappingCollection();
      // A reference without a mapping collection is skipped.
      if(mappingCollection!=null)
      {
        if (mappingCollection.isPopulated())
        {
          mappingCollection.internalRemove(proxy);
        }
      }
    }      
  }
  
  /**
   * Reads the object from the server with the given depth.
   * 
   * @param poc
   * @param depth
   */
  private void populateInternal(final IModelProxy poc, CriteriaDepth depth)
  {
    // Loads one object from the server at the given depth. It throws NoObjectException if the
    // response does not include it, and PopulateException on any request failure.
    boolean custom = false;
    
    if (depth instanceof CriteriaDepth)
    {
      custom = depth.isCustom();
    }

    ModelObjectMeta meta = (ModelObjectMeta)poc.$MAYNSTALL_getModelObjectMeta();
    // Only persisted objects without unsaved changes may be reloaded.
    if (meta.isNew())
    {
      throw new IllegalStateException("Can not populate a new object");
    }
    if (meta.isDirty())
    {
      throw new IllegalStateException("Can not populate a dirty object");
    }
    
    // Records the type so resolveClass can find it when the response is read.
    synchronized (this)
    {
      if(!m_classCache.containsKey(meta.getType().getName()))
      {
        String name = meta.getType().getName();
        m_classCache.put(name,meta.getType());
        
        String pkgName = name.substring(0, name.lastIndexOf("."));
        m_pkgClassloaderCache.put(pkgName, meta.getType().getClassLoader());
      }
    }
    
    final MaynstallActionRequest aur = new MaynstallActionRequest();
    aur.setAction("model");
    final Element queryNode = aur.getRequestData();
    final DefaultSearchCriteria<?> xsc = new DefaultSearchCriteria(meta.getType(), DefaultSearchCriteria.Type.get, m_parentContext);
    xsc.setDepth(depth);
    
    Object id = null;
    try
    {
      id = meta.getId();
    }
    catch (Throwable e)
    {
      throw new PopulateException("There was an error get the Id.  This should never of happened...", e);
    }
    xsc.setId(id);
    
    try
    {
      xsc.toQueryLanguage(queryNode);
    }
    catch (Exception e)
    {
      throw new PopulateException("There was an error creating the xml", e);
    }
    
    MaynstallActionResponse response = null;

    if (Tracing.DEBUG_COMMUNICATION)
    {
      System.out.println("Outgoing request: " + MaynstallElements.getElementAsString(queryNode));
    }
    
    try
    {
      response = aur.execute();
    }
    catch (Throwable e)
    {
      throw new PopulateException("Error reading [" + meta.getType() + " - " + id + "]",e);
    }
    
    if (Tracing.DEBUG_COMMUNICATION)
    {
      System.out.println("Incoming request: " + MaynstallElements.getElementAsString(response.getResponseData()));
    }
    
    synchronized (this)
    {
      final List<IModelProxy> objects = extractObjectsFromResult(response);
      // This works by identity of the cached proxy. The response objects are resolved through the
      // cache, so poc is in the list only if the server returned an object with the same type and
      // id.
      if (!objects.contains(poc))
      {
        throw new NoObjectException("[" + meta.getType() + " - " + id + "] not found");
      }
  
      // The depth is remembered only when it was custom. Otherwise any earlier custom depth is
      // cleared.
      if (custom)
      {
        // If we used custom depth, remember it
        meta.setCustomDepth(depth);
      }
      else
      {
        meta.setCustomDepth(null);
      }
  
      //Report the populated objects to the listeners
      fireModelContextPopulated(new ModelContextPopulateEvent(this,objects.toArray()));    
    }
  }

  /**
   * This method should be called when a valid populate has occurred.
   * 
   * @param entry
   */
  private void fireModelContextPopulated(final ModelContextPopulateEvent entry)
  {
    // Listener failures are printed and swallowed, so one failing listener neither stops the rest
    // nor fails the populate.
    for (final IModelContextPopulateListener listener : m_modelPopulateListeners)
    {
      try
      {
        listener.modelPopulated(entry);
      }
      catch (final Throwable e)
      {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * This method should be called when a valid model change has occurred.
   * 
   * @param entry
   */
  private void fireModelContextChanged(final ModelContextChangeEvent entry)
  {
    for (final IModelContextChangeListener listener : m_modelChangeListeners)
    {
      try
      {
        listener.modelChanged(entry);
      }
      catch (final Throwable e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * The union of new, dirty and pending-delete objects. Implied-dirty ones are not included.
   */
  public Object[] getChangedObjects()
  {
    Set set = new HashSet();
    set.addAll(m_newObjects);
    set.addAll(m_dirtyObjects);
    set.addAll(m_deleteObjects);
    return set.toArray();
  }

  /**
   * Records the object of a changed attribute. A direct change makes it dirty. A change that only
   * affects a mapping collection makes it implied dirty, unless it is already dirty. A new object is
   * neither, as its create sends it whole.
   */
  public void firePropertyChange(AbstractAttribute attrMeta)
  {
    if(attrMeta.isDirty() && !m_newObjects.contains(attrMeta.getObject()))
    {
      m_dirtyObjects.add(attrMeta.getObject());
    }
    if(attrMeta.isImpliedDirty() && !m_dirtyObjects.contains(attrMeta.getObject()) && !m_newObjects.contains(attrMeta.getObject()))
    {
      m_impliedDirtyObjects.add(attrMeta.getObject());
    }

    // Changes are collected and delivered together by a delayed job
    if(!m_modelChangeListeners.isEmpty() && (attrMeta.isDirty() || attrMeta.isImpliedDirty()))
    {
      // The lock is on the job class, so it is shared by every context in the process.
      synchronized (NotifyChangesJob.class)
      {
        // The first change schedules a job to run 500 ms later. Later changes before it runs are
        // added to the same job, so listeners get one batched event.
        if(m_notifyChanges==null)
        {
          m_notifyChanges = new NotifyChangesJob();
          m_notifyChanges.schedule(500);
        }
        if (attrMeta.isReference())
        {
          m_notifyChanges.fireReferenceChange(attrMeta.getObject(), attrMeta.getAttributeName());
        }
        else if (attrMeta.isSet())
        {
          m_notifyChanges.fireCollectionChange(attrMeta.getObject(), attrMeta.getAttributeName());              
        }
        else
        {
          m_notifyChanges.firePropertyChange(attrMeta.getObject(), attrMeta.getAttributeName());
        }
      }
      return;
    }
  }
  
  /**
   * Loads an object that has no data yet. New objects are never loaded.
   */
  public void populateIfNeeded(final IModelProxy proxy)
  {
    final ModelObjectMeta meta = (ModelObjectMeta)proxy.$MAYNSTALL_getModelObjectMeta();
    if (!meta.hasData() && !meta.isNew())
    {
      // A type annotated with DynamicExposure runs its procedure with the id as text instead of a
      // normal load, unless the type is in m_bypassPopulateTriggers. If the procedure fails, the
      // normal load below runs.
      DynamicExposure dynamicExposure = (DynamicExposure)meta.getType().getAnnotation(DynamicExposure.class);
      if(dynamicExposure!=null)
      {
        if(!m_bypassPopulateTriggers.contains(meta.getType()))
        {
          try
          {
            execute(meta.getType(), dynamicExposure.procedure(), meta.getId().toString());
            return; //done here!
          }
          catch (Throwable t)
          {
            t.printStackTrace();
          }
        }
      }
      // In non-blocking mode nothing is loaded on this thread, and even a background job is
      // scheduled only when on-demand loading is enabled.
      if (isNonBlocking())
      {
        // Only attempt to schedule a background task, if the system supports it
        if (isOnDemandLoading())
        {
          schedulePopulate(proxy, Depth.AttributesAndReferenceIDs);
        }
      }
      else
      {
        try
        {
          // Exceptions are not passed on to the caller here
          populateInternal(proxy, new CriteriaDepth(Depth.AttributesAndReferenceIDs));
        }
        catch (Throwable t)
        {
        }
        
        // The object is marked populated even when the load failed, and any custom depth is
        // cleared.
        meta.setCustomDepth(null);
        meta.markPopulated();
      }
    }
  }
  
  /**
   * Schedules a background job that populates the object, unless one is already scheduled.
   * 
   * @param proxy 
   * @param depth 
   */
  private synchronized void schedulePopulate(final IModelProxy proxy, final Depth depth)
  {
    // At most one background load is pending per object. The flag is set before the job is
    // created, so a second call while it is pending does nothing.
    final ModelObjectMeta meta = (ModelObjectMeta)proxy.$MAYNSTALL_getModelObjectMeta();
    if (!meta.isScheduled())
    {
      meta.markScheduled();
      final String scheduledText = "Populating " + meta.getPrettyName() + "...";
      
      Job job = new Job(scheduledText)
      {
        protected IStatus run(IProgressMonitor monitor)
        {
          IStatus status = null;
          monitor.beginTask(scheduledText, IProgressMonitor.UNKNOWN);

          // Error handlers are collected when the job runs, not when it is scheduled.
          final Set<IBackgroundPopulateErrorHandler> errorHandlers = getBackgroundPopulateErrorHandler(proxy);
          
          status = Status.OK_STATUS;
          
          try
          {
            //Execute populate
            populateInternal(proxy, new CriteriaDepth(depth));
          }
          catch(Throwable t)
          {
            // When handlers exist they get the error and the job still reports OK. Otherwise the
            // job returns an ERROR status.
            if (errorHandlers != null)
            {
              for(final IBackgroundPopulateErrorHandler handler : errorHandlers)
              {
                handler.populateError(proxy, t);
              }
            }
            else
            {
              // Reading the id can itself fail, so the message then leaves the id out.
              try
              {
                status =  new Status(IStatus.ERROR, "org.eclipse.maynstall.client.model", 0, "An error occurred populating [" + meta.getPrettyName() + " - " + meta.getId() + "]", t);
              }
              catch(Throwable t2)
              {
                status =  new Status(IStatus.ERROR, "org.eclipse.maynstall.client.model", 0, "An error occurred populating [" + meta.getPrettyName() + " - Error getting ID]", t);
              }
            }
          }

          // These run whether the load succeeded or not, so the object leaves the scheduled state
          // either way.
          meta.setCustomDepth(null);

          meta.markPopulated();
          meta.markFinished();

          monitor.done();
          
          return status;
        }
      };
      job.schedule();
    }
  }

  public <T> SearchCriteria<T> createSearchCriteria(Class<T> type)
  {
    return new DefaultSearchCriteria<T>(type, DefaultSearchCriteria.Type.query, m_defaultDepth, m_parentContext);
  }
  
  /**
   * Cache key made of the interface's class name and the object id. The name is stored rather than
   * the Class, so a key built from a name string (for example from a change event in refresh)
   * equals one built from the Class. Two classes with the same name from different class loaders
   * therefore share keys.
   */
  protected static final class CacheKey
  {
    public final String interfaceClass; //The class name rather than the class itself
    public final Object identifier;

    public CacheKey(Class c, final Object identifier)
    {
      this.interfaceClass = c.getName();
      this.identifier = identifier;
    }
    
    public CacheKey(final String interfaceClass, final Object identifier)
    {
      this.interfaceClass = interfaceClass;
      this.identifier = identifier;
    }
    
    /**
     * Must stay consistent with equals. The identifier's own equals and hashCode decide matches,
     * so the id must always be built with the same Java type: a String "42" and an Integer 42 make
     * different keys.
     */
    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((identifier == null) ? 0 : identifier.hashCode());
      result = prime * result + ((interfaceClass == null) ? 0 : interfaceClass.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
      {
        return true;
      }
      if (obj == null)
      {
        return false;
      }
      if (getClass() != obj.getClass())
      {
        return false;
      }
      final CacheKey other = (CacheKey) obj;
      if (identifier == null)
      {
        if (other.identifier != null)
        {
          return false;
        }
      }
      else if (!identifier.equals(other.identifier))
      {
        return false;
      }
      if (interfaceClass == null)
      {
        if (other.interfaceClass != null)
        {
          return false;
        }
      }
      else if (!interfaceClass.equals(other.interfaceClass))
      {
        return false;
      }
      return true;
    }

    public String toString()
    {
      return interfaceClass+"::"+identifier+"("+identifier.getClass().getName()+")::"+hashCode();
    }

  }
  
  public void dispose()
  {
    
  }
  
  public void rollback()
  {
  }

  /**
   * This is the internal list itself, so callers see later changes to it.
   */
  public Collection<IModelProxy> getPendingDeletes()
  {
    return m_deleteObjects;
  }
  
  public boolean isContextManaged()
  {
    return m_contextManaged;
  }

  public void forgetAttributes(Object pojo) throws Exception
  {
    getProxy(pojo).$MAYNSTALL_getModelObjectMeta().forgetAttributes();
  }

  public void forgetObject(Object pojo) throws Exception
  {
    getProxy(pojo).$MAYNSTALL_getModelObjectMeta().forgetObject();
  }

  public void forgetSets(Object pojo, String ... sets) throws Exception
  {
    getProxy(pojo).$MAYNSTALL_getModelObjectMeta().forgetSets(sets);
  }
  
  /**
   * Runs a server procedure for the type. Only the first argument is used in the debug text.
   */
  public <T> ExecuteResult execute(final Class<T> type, final String procedure, final String ...args) throws Exception
  {
    final MaynstallActionRequest aur = new MaynstallActionRequest();
    aur.setAction("model");
    final Element queryNode = aur.getRequestData();
    
    final DefaultSearchCriteria criteria = new DefaultSearchCriteria<T>(type, DefaultSearchCriteria.Type.execute, m_parentContext);
    criteria.setProcedureName(procedure);
    criteria.setArguments(args);
    
    try
    {
      criteria.toQueryLanguage(queryNode);
    }
    catch (Exception e)
    {
      throw new PopulateException("There was an error creating the xml", e);
    }
    aur.setDebugDescription("executing procedure {0} {1}", new Object[] {procedure, ((args != null && args.length > 0) ? args[0] : "")});
    
    
    MaynstallActionResponse response = null;

    if (Tracing.DEBUG_COMMUNICATION)
    {
      System.out.println("Outgoing request: " + MaynstallElements.getElementAsString(queryNode));
    }
    
    try
    {
      response = aur.execute();
    }
    catch (Throwable e)
    {
      throw new PopulateException("Error running procedure for [" + criteria.getType() + "-"+procedure+"]",e);
    }
    
    if (Tracing.DEBUG_COMMUNICATION)
    {
      System.out.println("Incoming request: " + MaynstallElements.getElementAsString(response.getResponseData()));
    }
    
    ExecuteResult result = null;
    synchronized (this)
    {
      // Extract all of the objects and populate them... They will have priority in the cache.
      final List<IModelProxy> objects = extractObjectsFromResult(response);
  
      Set criteriaResults = new TreeSet(new ProxyObjectComparator());
      // Results are ordered by ProxyObjectComparator, and the full list of returned objects is
      // kept separately in the result.
      if(DefaultSearchCriteria.Type.execute.equals(criteria.getCriteriaType()))
      {
        Element executeNode = MaynstallElements.findFirstChild(response.getResponseData(), "execute");
        if (executeNode == null)
        {
          throw new PopulateException("Invalid model result set for execute [" + criteria.getType() + "]");
        }
  
        for (final Object object : MaynstallElements.findChildren(executeNode, "ref"))
        {
          IModelProxy proxy = null;
          Element element = (Element)object;

          try
          {
            // Here a ref names its type in a "class" attribute, whereas search results use "type".
            Class type2 = criteria.getType();
            
            //If it has the class attribute use that
            if (element.hasAttribute("class"))
            {
              type2 = resolveClass(element.getAttribute("class"));
            }
  
            proxy = (IModelProxy)get(type2,getId(element,m_meta.getClassMeta(type2)), Depth.Lazy);
          }
          catch (Exception e)
          {
            throw new ModelContextException("There was an error creating the proxy", e);
          }
          
          // A ref whose object is pending delete is left out of the results.
          if (proxy == null)
          {
            continue;
          }
          criteriaResults.add(proxy);
        }
      }
  
      //Report the populated objects to the listeners
      fireModelContextPopulated(new ModelContextPopulateEvent(this,objects.toArray()));
      
      result = new ExecuteResult(criteriaResults.toArray(), objects.toArray());
    }

    return result;
  }

  /**
   * Adding a type makes populateIfNeeded skip its DynamicExposure procedure and use a normal load.
   */
  public void setBypassPopulateTriggers(Class clazz, boolean bypass)
  {
    if(bypass)
    {
      m_bypassPopulateTriggers.add(clazz);
    }
    else
    {
      m_bypassPopulateTriggers.remove(clazz);
    }
  }

  public void setDescription(String text)
  {
    m_contextDescription = text;
  }
  
  /**
   * Collects attribute, reference and collection names per object until the delayed run, then
   * reports them as one change event.
   */
  private final class NotifyChangesJob extends Job
  {
    private final Map<IModelProxy, ModelContextChangeEvent.ModelObjectChange> m_changes = new HashMap<IModelProxy, ModelContextChangeEvent.ModelObjectChange>();

    private NotifyChangesJob()
    {
      super("Notify changes");
      // A system job, so it is not shown to the user as a task.
      setSystem(true);
    }

    private ModelContextChangeEvent.ModelObjectChange getMOC(IModelProxy object)
    {
      BaseModelObjectMeta meta = object.$MAYNSTALL_getModelObjectMeta();

      // Each object gets one change entry, marked Create while the object is still new and Update
      // otherwise. The name sets are TreeSets, so names come out sorted and without duplicates.
      ModelContextChangeEvent.ModelObjectChange moc = m_changes.get(object);
      if(moc==null)
      {
        ModelChangeOperation type = ModelChangeOperation.Update;
        if(meta.isNew())
        {
          type = ModelChangeOperation.Create;
        }
        try
        {
          moc = new ModelContextChangeEvent.ModelObjectChange(type,meta.getType().getName(),meta.getId(),new TreeSet(),new TreeSet(),new TreeSet());
        }
        catch (Throwable e)
        {
          throw new RuntimeException("Error creating Model Object Change",e);
        }
        m_changes.put(object, moc);
      }
      return moc;
    }
    
    protected IStatus run(IProgressMonitor monitor)
    {
      // Cleared before delivery, so changes arriving while listeners run start a new job instead
      // of going into this one's map.
      synchronized(NotifyChangesJob.class)
      {
        m_notifyChanges = null;
      }
      // The event source here is the parent context, while persist uses this context.
      fireModelContextChanged(new ModelContextChangeEvent(m_parentContext,m_changes.values().toArray(new ModelContextChangeEvent.ModelObjectChange[m_changes.size()])));
      return Status.OK_STATUS;
    }

    void firePropertyChange(IModelProxy object, String attributeName)
    {
      getMOC(object).changedAttrs.add(attributeName);
    }
    
    void fireCollectionChange(IModelProxy object, String attributeName)
    {
      getMOC(object).changedCollections.add(attributeName);
    }

    void fireReferenceChange(IModelProxy object, String attributeName)
    {
      getMOC(object).changedRefs.add(attributeName);
    }
        
  }

}
