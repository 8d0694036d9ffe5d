package org.eclipse.maynstall.client.model.provider.internal;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.maynstall.common.util.MaynstallElements;
import org.eclipse.maynstall.model.core.CriteriaDepth;
import org.eclipse.maynstall.model.core.IModelContextMeta;
import org.eclipse.maynstall.model.provider.common.BaseAbstractAttribute;
import org.eclipse.maynstall.model.provider.common.BaseModelObjectMeta;
import org.eclipse.maynstall.model.provider.common.RevisionUtils;
import org.eclipse.maynstall.model.provider.common.proxy.IModelProxy;
import org.eclipse.maynstall.model.provider.common.util.MetaHelper;
import org.w3c.dom.Element;

/**
 * The client's meta of a model class (its prototype attributes, bound to nothing) or of one proxy,
 * whose attributes are clones of the class's.
 */
public class ModelObjectMeta extends BaseModelObjectMeta {

	private boolean m_hasData;

	private boolean m_scheduled;

	private boolean m_deleted;

	private CriteriaDepth m_customDepth;

	public ModelObjectMeta(Class type, IModelContextMeta contextMeta) throws IllegalAccessException {
		super(type, contextMeta, MetaHelper.findProperties(type, AttributeFactory.getInstance()));
	}

	public ModelObjectMeta(ModelObjectMeta classMeta) throws CloneNotSupportedException {
		super(classMeta.m_type, classMeta.m_contextMeta, cloneAttributes(classMeta.m_attributes));
	}

	private static Map<String, BaseAbstractAttribute> cloneAttributes(Map<String, BaseAbstractAttribute> prototypes) throws CloneNotSupportedException {
		final Map<String, BaseAbstractAttribute> attributes = new LinkedHashMap<String, BaseAbstractAttribute>();
		for (final Map.Entry<String, BaseAbstractAttribute> prototype : prototypes.entrySet()) {
			attributes.put(prototype.getKey(), (BaseAbstractAttribute) ((AbstractAttribute) prototype.getValue()).clone());
		}
		return attributes;
	}

	/**
	 * Binds the attributes to the proxy, which must already answer this meta.
	 */
	void bind(IModelProxy proxy) {
		for (final BaseAbstractAttribute attr : m_attributes.values()) {
			attr.setObject(proxy);
		}
	}

	/**
	 * A new object with a composite key gets an empty key, which its key properties then fill.
	 */
	public void markNew() throws Exception {
		m_new = true;
		if (m_idAttribute.isComposite()) {
			setInternalId(m_idAttribute.getType().getConstructor().newInstance());
		}
	}

	public void markDeleted() {
		m_deleted = true;
	}

	public void markPersisted() {
		m_new = false;
		for (final BaseAbstractAttribute attr : m_attributes.values()) {
			((AbstractAttribute) attr).markPersisted();
		}
	}

	/**
	 * Sets the id without making it dirty, and binds the properties of a composite key to it.
	 */
	public void setInternalId(Object id) {
		final AbstractAttribute idAttribute = (AbstractAttribute) m_idAttribute;
		idAttribute.internalSet(id);
		idAttribute.setObject(idAttribute.getObject(), true);
	}

	public void setAssignedID(String assignedID) {
		m_assignedID = assignedID;
	}

	public boolean isDirty() {
		for (final BaseAbstractAttribute attr : m_attributes.values()) {
			if (attr.isDirty()) {
				return true;
			}
		}
		return false;
	}

	public boolean hasData() {
		return m_hasData;
	}

	public boolean hasAllData() {
		return m_hasData && m_customDepth == null;
	}

	public void markPopulated() {
		m_hasData = true;
	}

	public CriteriaDepth getCustomDepth() {
		return m_customDepth;
	}

	public void setCustomDepth(CriteriaDepth customDepth) {
		m_customDepth = customDepth;
	}

	public boolean isScheduled() {
		return m_scheduled;
	}

	public void markScheduled() {
		m_scheduled = true;
	}

	public void markFinished() {
		m_scheduled = false;
	}

	public String getPrettyName() {
		return m_type.getSimpleName();
	}

	/**
	 * Writes the id, unless the element holds one already, and the dirty attributes and
	 * references. Mapping collections are not sent.
	 */
	public void toDOM(Element top) throws Exception {
		if (!top.hasAttribute("id")) {
			m_idAttribute.toDOM(top);
		}
		for (final BaseAbstractAttribute attr : m_attributes.values()) {
			if (attr.isDirty() && !attr.isId()) {
				attr.toDOM(top);
			}
		}
	}

	/**
	 * Reads an object element. Attributes changed here and not yet persisted keep their values.
	 */
	public void fromDOM(Element element) throws Exception {
		((AbstractAttribute) m_idAttribute).fromDOM(m_idAttribute.isComposite() ? MaynstallElements.findFirstChild(element, "id") : element);
		if (element.hasAttribute("revision")) {
			RevisionUtils.setRevision(this, Integer.parseInt(element.getAttribute("revision")));
		}
		for (final Element child : new MaynstallElements(element.getChildNodes())) {
			final AbstractAttribute attr = (AbstractAttribute) m_attributes.get(child.getAttribute("key"));
			if (attr != null && !attr.isDirty() && !attr.isId()) {
				attr.fromDOM(child);
			}
		}
		m_hasData = true;
	}

	@Override
	public void rehashSetsIfNeeded() {
		for (final BaseAbstractAttribute attr : m_attributes.values()) {
			if (attr.isSet() && ((SetAttribute) attr).getSet().isPopulated()) {
				((SetAttribute) attr).getSet().rehash();
			}
		}
	}

	@Override
	public void forgetAttributes() {
		m_hasData = false;
	}

	@Override
	public void forgetObject() {
		forgetAttributes();
		forgetSets();
	}

	@Override
	public void forgetSets(String... sets) {
		for (final BaseAbstractAttribute attr : m_attributes.values()) {
			if (attr.isSet() && (sets.length == 0 || Arrays.asList(sets).contains(attr.getAttributeName()))) {
				((SetAttribute) attr).getSet().forget();
			}
		}
	}
}
