package org.eclipse.maynstall.client.model.provider.internal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.maynstall.client.model.provider.internal.constraint.DefaultConstraint;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.eclipse.maynstall.model.core.Constraint;
import org.eclipse.maynstall.model.core.ConstraintFactory;
import org.eclipse.maynstall.model.core.CriteriaDepth;
import org.eclipse.maynstall.model.core.Depth;
import org.eclipse.maynstall.model.core.IClassMeta;
import org.eclipse.maynstall.model.core.IModelContext;
import org.eclipse.maynstall.model.core.IOptimisticLockingModelContext;
import org.eclipse.maynstall.model.core.SearchCriteria;
import org.eclipse.maynstall.model.provider.common.BaseModelObjectMeta;
import org.eclipse.maynstall.model.provider.common.MaynstallXML;
import org.eclipse.maynstall.model.provider.common.proxy.IModelProxy;
import org.eclipse.maynstall.model.provider.common.util.XMLHelper;
import org.w3c.dom.Element;

/**
 * Search criteria that is serialized to and from the DOM query language.
 * @param <T>
 */

public class DefaultSearchCriteria<T> implements Serializable, SearchCriteria<T>, MaynstallXML {
	/**
	 * Attribute name that update requests carry when revision conflict checking applies.
	 */
	private static final String UPDATED_REVISION = "updatedRevision";

	public static enum Type {
		create, update, delete, query, get,
		execute;

	}

	private final Type m_type;

	private static final long serialVersionUID = 602434329398243331L;

	private final List<DefaultConstraint> m_constraints = new ArrayList<DefaultConstraint>();

	/**
	 * Not final because the constructor may replace the given class with its superclass.
	 */
	private Class m_interfaceClass;

	private final ConstraintFactory m_factory;

	private CriteriaDepth m_depth;

	private Object m_id;

	private IModelProxy m_proxy;

	private String m_newId;

	private IModelContext m_modelContext;

	private String[] m_execArguments;

	private String m_procedureName;

	public DefaultSearchCriteria(Class<T> theInterface, Type type, Depth depth, IModelContext modelContext) {
		this(theInterface, type, modelContext);
		m_depth = new CriteriaDepth(depth);
	}

	/**
	 * If the given class is a proxy, its superclass is used as the searched type.
	 */
	public DefaultSearchCriteria(Class<T> theInterface, Type type, IModelContext modelContext) {
		// getInterfaces returns only interfaces declared directly by this class, so IModelProxy
		// inherited from a superclass is not detected here.
		final Class[] interfaces = theInterface.getInterfaces();
		m_interfaceClass = theInterface;

		for (final Class c : interfaces) {
			if (IModelProxy.class.equals(c)) {
				// For example, a proxy subclass of Customer that implements IModelProxy makes the
				// criteria target Customer.
				m_interfaceClass = theInterface.getSuperclass();
				break;
			}
		}
		// The factory receives this criteria, and getDefaultConstraint accepts only
		// DefaultConstraint instances, so constraints must come from this factory.
		m_factory = new DefaultConstraintFactory(this);
		m_type = type;
		m_modelContext = modelContext;
	}

	/**
	 * @param constraint
	 */
	public SearchCriteria<T> addConstraint(Constraint constraint) {
		// Get and delete criteria take at most one constraint here. addConstraints and fromDOM
		// apply no such check.
		if ((m_type.equals(Type.get) || m_type.equals(Type.delete)) && !m_constraints.isEmpty()) {
			// The first constraint passes because the list is empty; a second one on a get or
			// delete criteria throws.
			throw new IllegalArgumentException("Only one constraint is allowed on a SearchCriteria of type get or delete.");
		}
		m_constraints.add(getDefaultConstraint(constraint));
		return this;
	}

	/**
	 * @param constraint
	 * @return
	 */
	private DefaultConstraint getDefaultConstraint(Constraint constraint) {
		if (constraint instanceof DefaultConstraint) {
			return (DefaultConstraint) constraint;
		}
		throw new IllegalArgumentException("Constraint must be created from the Constraint factory retrieved from the SearchCriteria");
	}

	/**
	 * @return
	 */
	public Class<T> getType() {
		return m_interfaceClass;
	}

	/**
	 * @return
	 */
	public IModelContext getContext() {
		return m_modelContext;
	}

	/**
	 * @return
	 */
	public ConstraintFactory getConstraintFactory() {
		return m_factory;
	}

	/**
	 * @return
	 */
	public boolean hasConstraints() {
		return !m_constraints.isEmpty();
	}

	/**
	 * @param top
	 */
	private void convertDepthToDom(CriteriaDepth depth, Element top) {
		// Only a custom depth gets a nested depth element listing attribute names, refs and sets
		// with their Depth names. For any depth, the depth type name is set as an attribute on
		// top.
		if (depth.isCustom()) {
			final Element depthEl = MaynstallElements.createElement(top, "depth");
			for (final String attr : depth.getAttributes()) {
				XMLHelper.buildAttr(depthEl, attr, null);
			}
			final Map<String, Depth> references = depth.getReferences();
			for (final String ref : references.keySet()) {
				final Element refEl = MaynstallElements.createElement(depthEl, "ref");
				refEl.setAttribute("key", ref);
				refEl.setAttribute("depth", references.get(ref).name());
			}

			final Map<String, Depth> sets = depth.getSets();
			for (final String set : sets.keySet()) {
				final Element setEl = MaynstallElements.createElement(depthEl, "set");
				setEl.setAttribute("key", set);
				setEl.setAttribute("depth", sets.get(set).name());
			}

		}
		top.setAttribute("depth", depth.getType().name());
	}

	/**
	 * @param depth
	 */
	public void setDepth(CriteriaDepth depth) {
		m_depth = depth;
	}

	/**
	 * @return
	 */
	public CriteriaDepth getDepth() {
		return m_depth;
	}

	/**
	 * @param proxy
	 * @return
	 */
	public boolean matches(IModelProxy proxy) {
		// Types are compared by class name rather than Class identity. An empty constraint list
		// matches every proxy of the type.
		if (getType().getName().equals(proxy.$MAYNSTALL_getModelObjectMeta().getType().getName())) {
			for (final DefaultConstraint constraint : m_constraints) {
				if (!constraint.matches(proxy)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * @param constraints
	 * @return
	 */
	public SearchCriteria<T> addConstraints(Constraint[] constraints) {

		// No one-constraint limit is applied here, so fromDOM can add several constraints even to
		// get or delete criteria.
		for (final Constraint constraint : constraints) {
			m_constraints.add(getDefaultConstraint(constraint));
		}
		return this;
	}

	/**
	 * @param id
	 */
	public void setId(Object id) {
		m_id = id;
	}

	/**
	 * @param newId
	 */
	public void setNewId(String newId) {
		m_newId = newId;
	}

	/**
	 * @param proxy
	 */
	public void setProxy(IModelProxy proxy) {
		m_proxy = proxy;
	}

	/**
	 * @return
	 */
	public Type getCriteriaType() {
		return m_type;
	}
	
	public Object toQueryLanguage(Object top) throws Exception {
		// The element is returned with the request appended as a new child.
		if (!(top instanceof Element)) {
			throw new IllegalArgumentException("Object must be instance of Element");
		}
		toDOM((Element) top);
		return top;
	}

	public void fromQueryLanguage(Object top) throws Exception {
		fromDOM((Element) top);
	}
	/**
	 * @param element
	 * @throws Exception
	 */

	public void fromDOM(Element element) throws Exception {

		// The class meta of the searched type is passed so XMLHelper can interpret constraint
		// values; a null result from the helper adds nothing.
		final IClassMeta classMeta = m_modelContext.getMeta().getClassMeta(getType());

		final Constraint[] constraints = XMLHelper.getConstraintsFromDOM(m_modelContext, element, classMeta, getConstraintFactory());
		if (constraints != null) {
			addConstraints(constraints);
		}
	}

	/**
	 * @param top
	 * @throws Exception
	 */
	public void toDOM(Element top) throws Exception {

		// For example, a query yields a child like <query type="com.x.Customer" id="1"
		// depth="..."> followed by its constraints.
		final Element element = MaynstallElements.createElement(top, m_type.name());
		element.setAttribute("type", getType().getName());

		// Metadata is available only when a proxy was set; the update case depends on it.
		final BaseModelObjectMeta meta = m_proxy != null ? m_proxy.$MAYNSTALL_getModelObjectMeta() : null;

		switch (m_type) {
			case create:
				// Create needs both m_newId and m_proxy; the proxy writes its own state into the
				// element.
				element.setAttribute("newid", m_newId);
				m_proxy.$MAYNSTALL_toDOM(element);
				break;
			case get:
				// Get writes the id, then depth, then the constraints, in that order.
				XMLHelper.convertIdToDom(element, m_id);
				convertDepthToDom(m_depth, element);
				for (final DefaultConstraint constraint : m_constraints) {
					constraint.toQueryLanguage(element);
				}
				break;
			case query:
				// Query and execute write the fixed id "1" instead of a real id.
				element.setAttribute("id", "1");
				convertDepthToDom(m_depth, element);
				for (final DefaultConstraint constraint : m_constraints) {
					constraint.toQueryLanguage(element);
				}
				break;
			// Delete expects m_id to be an IdAttribute, which writes either a plain id or a
			// composite id element.
			case delete:
				((IdAttribute) m_id).toDOM(element);
				break;
			// Update takes the id from the proxy's own id meta, then appends the proxy's state.
			case update:
				((IdAttribute) meta.getIDMeta()).toDOM(element);
				m_proxy.$MAYNSTALL_toDOM(element);

				// Checking is on when the object meta asks for it, or when the context is
				// optimistic-locking and has it enabled. An explicit ignore on the object
				// overrides both. A null revision writes nothing.
				final boolean checkForRevisionConflicts = meta.isCheckForRevisionConflicts() || m_modelContext instanceof IOptimisticLockingModelContext && ((IOptimisticLockingModelContext) m_modelContext).isCheckForRevisionConflicts();
				if (checkForRevisionConflicts && !meta.isExplicitIgnoreCheckForRevisionConflicts()) {
					final Integer revision = meta.getRevision();
					if (revision != null) {
						element.setAttribute(UPDATED_REVISION, revision.toString());
					}
				}

				break;

			case execute:
				element.setAttribute("id", "1");
				element.setAttribute("proc", m_procedureName);
				// Null arguments produce no arg children; otherwise one arg element is written per
				// value, in array order.
				if (m_execArguments != null) {
					for (final String value : m_execArguments) {

						final Element arg = MaynstallElements.createElement(element, "arg");
						arg.setAttribute("value", value);
					}
				}
				break;
		}
	}

	/**
	 * @param executionArgs
	 */
	public void setArguments(String[] executionArgs) {
		m_execArguments = executionArgs;

	}

	/**
	 * @param procName
	 */
	public void setProcedureName(String procName) {
		m_procedureName = procName;

	}
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// For example, "Customer:42", followed by each constraint preceded by a space.
		final StringBuffer buffer = new StringBuffer(getType().getSimpleName() + (m_id != null ? ":" + m_id : ""));
		for (final DefaultConstraint constraint : m_constraints) {
			buffer.append(" ");
			buffer.append(constraint);
		}
		return buffer.toString();

	}

	

}
