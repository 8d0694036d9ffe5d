/*
 * Exercises objects whose identity is a two-part key, code plus number, against the test server:
 * create, read in a fresh context, update with revision checks, search by a non-key attribute and
 * by one key part, then delete. The second test compares id attributes directly through each
 * proxy's model-object meta. It covers unset ids, key parts that differ or match, and a lazily
 * fetched object. Only persisted state carries between the contexts that newContext() hands out.
 */
package org.eclipse.maynstall.client.model.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.eclipse.maynstall.client.model.provider.TestModel.Order;
import org.eclipse.maynstall.client.model.provider.TestModel.OrderKey;
import org.eclipse.maynstall.client.model.provider.TestModel.Player;
import org.eclipse.maynstall.client.model.provider.internal.IdAttribute;
import org.eclipse.maynstall.model.core.Depth;
import org.eclipse.maynstall.model.core.IIdAttribute;
import org.eclipse.maynstall.model.core.SearchCriteria;
import org.eclipse.maynstall.model.provider.common.proxy.IModelProxy;
import org.junit.Test;

public class CompositeIdTest extends ModelTestSupport {

	/**
	 * Builds a new key for each lookup, so finding the object proves that get compares keys by
	 * their code and number, not by identity.
	 */
	private static OrderKey key(String code, int num) {
		final OrderKey key = new OrderKey();
		key.setCode(code);
		key.setNum(num);
		return key;
	}

	@Test
	public void compositeIdObjectIsCreatedReadUpdatedSearchedAndDeleted() throws Exception {
		final DefaultClientModelContext context = newContext();
		final Order order = context.create(Order.class);
		order.setCode("A");
		order.setNum(7);
		order.setNote("first");
		final Order other = context.create(Order.class);
		other.setCode("A");
		other.setNum(8);
		context.persist();
		// Inside the persisting context, get answers the very proxy that was created, not a copy.
		assertSame(order, context.get(Order.class, key("A", 7)));

		// A fresh context has nothing cached, so this read comes from the server and proves that
		// persist stored all three values.
		Order read = newContext().get(Order.class, key("A", 7));
		assertNotNull(read);
		assertEquals("A", read.getCode());
		assertEquals(7, read.getNum());
		assertEquals("first", read.getNote());

		order.setNote("second");
		context.persist();
		final DefaultClientModelContext second = newContext();
		// With revision checks on, each update from this context carries the object's revision, so
		// two persists in a row must both pass.
		second.setCheckForRevisionConflicts(true);
		read = second.get(Order.class, key("A", 7));
		assertEquals("second", read.getNote());
		read.setNote("third");
		second.persist();
		read.setNote("fourth");
		second.persist(); // sends the revision that the first checked update answered
		final SearchCriteria<Order> criteria = second.createSearchCriteria(Order.class);
		criteria.addConstraint(criteria.getConstraintFactory().equal("note", "fourth"));
		// The search answers exactly one object, and it is the proxy this context already holds
		// rather than a second one.
		final Object[] found = second.search(criteria);
		assertEquals(1, found.length);
		assertSame(read, found[0]);
		// a constraint or a procedure may name a part of the key
		final SearchCriteria<Order> byCode = second.createSearchCriteria(Order.class);
		byCode.addConstraint(byCode.getConstraintFactory().equal("code", "A"));
		// Both orders share code "A" (numbers 7 and 8), so both the search and the "code"
		// procedure answer two objects.
		assertEquals(2, second.search(byCode).length);
		assertEquals(2, second.execute(Order.class, "code", "A").getResults().length);

		// The delete is made in the first context; a fresh context's get then answers null instead
		// of throwing.
		context.delete(order);
		context.persist();
		assertNull(newContext().get(Order.class, key("A", 7)));
	}

	@Test
	public void idAttributesAreEqualByTheirValues() throws Exception {
		final DefaultClientModelContext context = newContext();
		final Player noId = context.create(Player.class);
		final Player withId = context.create(Player.class);
		// Two new players with no id yet have equal id attributes. Once one gets 5 they differ,
		// checked in both directions.
		assertTrue(id(noId).equals(id(withId)));
		withId.setId(5L);
		assertFalse(id(noId).equals(id(withId)));
		assertFalse(id(withId).equals(id(noId)));

		final Order a = context.create(Order.class);
		a.setCode("B");
		a.setNum(1);
		final Order b = context.create(Order.class);
		b.setCode("B");
		b.setNum(2);
		// Orders B/1 and B/2 differ in one key part. After b's number becomes 1 both parts match,
		// so the ids are equal although the objects are distinct.
		assertFalse(id(a).equals(id(b)));
		b.setNum(1);
		assertTrue(id(a).equals(id(b)));
		// the parts of a key not loaded yet are read from the key itself
		assertFalse(id(context.get(Order.class, key("B", 2), Depth.Lazy)).equals(id(a)));
		// Calling setObject on the id attribute already bound to a is refused with
		// IllegalStateException.
		assertThrows(IllegalStateException.class, () -> ((IdAttribute) id(a)).setObject(a, false));
	}

	/**
	 * Reaches the id attribute through the proxy's model-object meta. The argument must be a proxy
	 * made by a context, or the cast throws ClassCastException.
	 */
	private static IIdAttribute id(Object proxy) {
		return ((IModelProxy) proxy).$MAYNSTALL_getModelObjectMeta().getIDMeta();
	}
}
