package org.eclipse.maynstall.model.provider.common.util;

import java.util.Map;

import org.eclipse.maynstall.client.model.provider.internal.AttributeFactory;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.eclipse.maynstall.model.core.Constraint;
import org.eclipse.maynstall.model.core.ConstraintFactory;
import org.eclipse.maynstall.model.core.IClassMeta;
import org.eclipse.maynstall.model.core.IModelContext;
import org.eclipse.maynstall.model.provider.common.BaseAbstractAttribute;
import org.w3c.dom.Element;

public class XMLHelper {

	/**
	 * Appends &lt;attr key="key"&gt;text&lt;/attr&gt; to the parent.
	 */
	public static Element buildAttr(Element parent, String key, String text) {
		final Element attr = MaynstallElements.createElement(parent, "attr");
		attr.setAttribute("key", key);
		MaynstallElements.encodeText(attr, text);
		return attr;
	}

	/**
	 * Writes an id as id="42", or a composite key (an object with properties) as id="COMPOSITE"
	 * with an id child that holds its non-null properties.
	 */
	public static void convertIdToDom(Element element, Object id) throws Exception {
		final Map<String, BaseAbstractAttribute> properties = MetaHelper.findProperties(id.getClass(), AttributeFactory.getInstance());
		if (properties.isEmpty()) {
			element.setAttribute("id", DataTypeHandler.handle(id));
			return;
		}
		element.setAttribute("id", "COMPOSITE");
		final Element idElement = MaynstallElements.createElement(element, "id");
		for (final Map.Entry<String, BaseAbstractAttribute> property : properties.entrySet()) {
			property.getValue().setObject(id);
			final Object value = property.getValue().getValue();
			if (value != null) {
				buildAttr(idElement, property.getKey(), DataTypeHandler.handle(value));
			}
		}
	}

	/**
	 * Reads the constraint elements below the element. A constraint with a type names an object,
	 * which is got lazily from the context; any other value is converted to its property's type.
	 */
	public static Constraint[] getConstraintsFromDOM(IModelContext context, Element element, IClassMeta classMeta, ConstraintFactory factory) throws Exception {
		final MaynstallElements elements = new MaynstallElements(element.getElementsByTagName("constraint"));
		final Constraint[] constraints = new Constraint[elements.size()];
		for (int i = 0; i < constraints.length; i++) {
			final Element constraint = elements.get(i);
			final String key = constraint.getAttribute("key");
			Object value = null;
			if (constraint.hasAttribute("type")) {
				value = context.getMeta().getReference(constraint);
			} else if (!"true".equals(constraint.getAttribute("null"))) {
				value = DataTypeHandler.handle(MaynstallElements.extractText(constraint), classMeta.getPropertyMeta(key).getType());
			}
			constraints[i] = factory.equal(key, value);
		}
		return constraints;
	}
}
