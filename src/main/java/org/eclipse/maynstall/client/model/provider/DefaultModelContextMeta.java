/*
 * Gives one context the metas of its model classes, built on first request and cached per class,
 * and links proxies and their attributes back to the context. Per-object calls read the meta that
 * each proxy holds. getReference turns a ref element into an object of the parent context.
 * Population and change events are passed on to the provider.
 */
package org.eclipse.maynstall.client.model.provider;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.maynstall.client.model.provider.internal.AbstractAttribute;
import org.eclipse.maynstall.client.model.provider.internal.ModelObjectMeta;
import org.eclipse.maynstall.model.core.Depth;
import org.eclipse.maynstall.model.core.IClassMeta;
import org.eclipse.maynstall.model.core.IModelContext;
import org.eclipse.maynstall.model.core.IModelContextMeta;
import org.eclipse.maynstall.model.core.IObjectMeta;
import org.eclipse.maynstall.model.provider.common.proxy.IModelProxy;
import org.w3c.dom.Element;

/**
 * The meta of one context: the metas of its classes and objects, and the way back from the
 * attributes of its objects to the context.
 */
public class DefaultModelContextMeta implements IModelContextMeta
{
  private final IModelContext m_parentContext;

  private final DefaultClientModelContext m_provider;

  /**
   * One class meta per model class; its attributes are the prototypes that each object's meta
   * clones.
   */
  private final Map<Class, ModelObjectMeta> m_classMetas = new HashMap<Class, ModelObjectMeta>();

  public DefaultModelContextMeta(IModelContext parentContext, DefaultClientModelContext provider)
  {
    m_parentContext = parentContext;
    m_provider = provider;
  }

  /**
   * The meta of a class holds the prototypes of its attributes.
   */
  public synchronized IClassMeta getClassMeta(Class type)
  {
    // Synchronized, so two threads asking for the same class get one meta.
    ModelObjectMeta meta = m_classMetas.get(type);
    if (meta == null)
    {
      try
      {
        meta = new ModelObjectMeta(type, this);
      }
      catch (final IllegalAccessException e)
      {
        // Reading the class's properties failed; the checked exception is wrapped unchecked and
        // nothing is cached, so a later call tries again.
        throw new IllegalArgumentException("The properties of " + type.getName() + " can not be read", e);
      }
      m_classMetas.put(type, meta);
    }
    return meta;
  }

  public IObjectMeta getModelObjectMeta(Object object)
  {
    return ((IModelProxy)object).$MAYNSTALL_getModelObjectMeta();
  }

  public Object getId(Object object)
  {
    return ((IModelProxy)object).$MAYNSTALL_getModelObjectMeta().getId();
  }

  public void setId(Object object, Object id)
  {
    ((ModelObjectMeta)getModelObjectMeta(object)).setInternalId(id);
  }

  public boolean hasAllData(Object object)
  {
    return ((ModelObjectMeta)getModelObjectMeta(object)).hasAllData();
  }

  public Object getReference(Element element) throws Exception
  {
    if (!element.hasAttribute("id"))
    {
      return null;
    }
    Class type = m_provider.resolveClass(element.getAttribute("type"));
    // The object comes from the parent context at lazy depth, keyed by the id read from the
    // element.
    return m_parentContext.get(type, m_provider.getId(element, getClassMeta(type)), Depth.Lazy);
  }

  public DefaultClientModelContext getProvider()
  {
    return m_provider;
  }

  public void populateIfNeeded(IModelProxy proxy)
  {
    m_provider.populateIfNeeded(proxy);
  }

  public void firePropertyChange(AbstractAttribute attribute)
  {
    m_provider.firePropertyChange(attribute);
  }
}
