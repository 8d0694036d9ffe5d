/*
 * Checks persist: new linked objects get server ids, stay cached in their context, and read back
 * in a fresh context with their values and reference. It also checks that an error from the server
 * surfaces as PersistException and leaves the changes pending.
 */
package org.eclipse.maynstall.client.model.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.eclipse.maynstall.client.model.provider.TestModel.Player;
import org.eclipse.maynstall.client.model.provider.TestModel.Team;
import org.eclipse.maynstall.model.core.exceptions.PersistException;
import org.junit.Test;

public class PersistTest extends ModelTestSupport {

	@Test
	public void createdObjectsAreReadBackInAFreshContext() throws Exception {
		final DefaultClientModelContext context = newContext();
		final Team team = context.create(Team.class);
		team.setName("Rovers");
		final Player player = context.create(Player.class);
		player.setName("Ann");
		player.setNumber(9);
		player.setTeam(team);
		// Created objects make the context dirty until a persist succeeds.
		assertTrue(context.isDirty());
		context.persist();
		assertFalse(context.isDirty());
		assertNotNull(player.getId());
		// After persist, a lookup by the new id answers the same proxy.
		assertSame(player, context.get(Player.class, player.getId()));

		final DefaultClientModelContext second = newContext();
		final Player read = second.get(Player.class, player.getId());
		assertNotSame(player, read);
		assertEquals("Ann", read.getName());
		assertEquals(9, read.getNumber());
		// The reference loads across contexts: the read player's team carries the stored id and
		// name.
		assertEquals(team.getId(), read.getTeam().getId());
		assertEquals("Rovers", read.getTeam().getName());
	}

	@Test
	public void persistThrowsPersistExceptionWhenTheServerAnswersAnError() throws Exception {
		final DefaultClientModelContext context = newContext();
		context.create(Team.class).setId(500L);
		context.persist();
		final DefaultClientModelContext other = newContext();
		// Id 500 is already stored by the first context, so the server refuses this create.
		other.create(Team.class).setId(500L);
		try {
			other.persist();
			fail("a second object with the same id was created");
		} catch (PersistException e) {
			// The failed persist leaves the context dirty, so its changes are still pending.
			assertTrue(other.isDirty());
		}
	}
}
