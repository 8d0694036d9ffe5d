package org.eclipse.maynstall.model.provider.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.maynstall.model.core.IAttribute;
import org.eclipse.maynstall.model.core.IIdAttribute;
import org.eclipse.maynstall.model.core.IModelContextMeta;
import org.eclipse.maynstall.model.core.IObjectMeta;
import org.eclipse.maynstall.model.core.IRefAttribute;
import org.eclipse.maynstall.model.core.exceptions.AttributeException;

/**
 * The meta of a model class, or of one model object: its attributes by property name, and the
 * object's state.
 */
public abstract class BaseModelObjectMeta implements IObjectMeta, MaynstallXML {

	protected final Class m_type;

	protected final IModelContextMeta m_contextMeta;

	protected final Map<String, BaseAbstractAttribute> m_attributes;

	protected IIdAttribute m_idAttribute;

	protected boolean m_new;

	protected String m_assignedID;

	Integer m_revision;

	public BaseModelObjectMeta(Class type, IModelContextMeta contextMeta, Map<String, BaseAbstractAttribute> attributes) {
		m_type = type;
		m_contextMeta = contextMeta;
		m_attributes = attributes;
		for (final BaseAbstractAttribute attr : attributes.values()) {
			if (attr.isId()) {
				m_idAttribute = (IIdAttribute) attr;
			}
		}
	}

	/**
	 * @return the model class, never the proxy class
	 */
	public Class getType() {
		return m_type;
	}

	public IModelContextMeta getModelContextMeta() {
		return m_contextMeta;
	}

	public IIdAttribute getIDMeta() {
		return m_idAttribute;
	}

	/**
	 * The properties of a composite key are found in the id attribute.
	 */
	public IAttribute getPropertyMeta(String name) {
		if (m_idAttribute != null && m_idAttribute.getProperty(name) != null) {
			return m_idAttribute.getProperty(name);
		}
		return m_attributes.get(name);
	}

	public Collection<BaseAbstractAttribute> getAttributes() {
		return m_attributes.values();
	}

	public Object getId() {
		try {
			return m_idAttribute.getValue();
		} catch (AttributeException e) {
			throw new IllegalStateException("The id of " + m_type.getName() + " can not be read", e);
		}
	}

	public IRefAttribute[] getReferences() {
		final List<IRefAttribute> references = new ArrayList<IRefAttribute>();
		for (final BaseAbstractAttribute attr : m_attributes.values()) {
			if (attr.isReference()) {
				references.add((IRefAttribute) attr);
			}
		}
		return references.toArray(new IRefAttribute[references.size()]);
	}

	public boolean isNew() {
		return m_new;
	}

	public String getAssignedID() {
		return m_assignedID;
	}

	public Integer getRevision() {
		return m_revision;
	}

	/**
	 * @return false: no object asks for revision checks apart from its context's setting
	 */
	public boolean isCheckForRevisionConflicts() {
		return false;
	}

	/**
	 * @return false: no object opts out of its context's revision checks
	 */
	public boolean isExplicitIgnoreCheckForRevisionConflicts() {
		return false;
	}

	/**
	 * Rebuilds the loaded mapping collections, whose members' hash codes may have changed with
	 * their ids.
	 */
	public abstract void rehashSetsIfNeeded();

	/**
	 * The next read loads the attributes again.
	 */
	public abstract void forgetAttributes();

	/**
	 * The next read loads the object and its mapping collections again.
	 */
	public abstract void forgetObject();

	/**
	 * The next read of the named mapping collections, all when none is named, loads them again.
	 */
	public abstract void forgetSets(String... sets);
}
