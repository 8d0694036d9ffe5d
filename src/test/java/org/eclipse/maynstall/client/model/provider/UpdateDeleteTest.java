/*
 * Tests updating and deleting persisted players through DefaultClientModelContext, each starting
 * from a player that a helper stores in a context of its own. The tests cover dirty tracking, the
 * changed objects, the persisted change event and the revision count. They also check the failures
 * raised for a stale or already deleted object, after which the changes stay pending. Results are
 * read back through fresh contexts from newContext().
 */
package org.eclipse.maynstall.client.model.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.maynstall.client.model.provider.TestModel.Player;
import org.eclipse.maynstall.client.model.provider.TestModel.Team;
import org.eclipse.maynstall.model.core.ModelChangeOperation;
import org.eclipse.maynstall.model.core.ModelContextChangeEvent;
import org.eclipse.maynstall.model.core.exceptions.NoObjectException;
import org.eclipse.maynstall.model.core.exceptions.RevisionCheckException;
import org.eclipse.maynstall.model.provider.common.proxy.IModelProxy;
import org.junit.Test;

public class UpdateDeleteTest extends ModelTestSupport {

	/**
	 * Creates, names and persists a player in its own context, then returns it; callers use only
	 * its id, which is read after persist.
	 */
	private static Player persistedPlayer(String name) throws Exception {
		final DefaultClientModelContext context = newContext();
		final Player player = context.create(Player.class);
		player.setName(name);
		context.persist();
		return player;
	}

	@Test
	public void updateIsStoredAndReported() throws Exception {
		final Long id = persistedPlayer("Ann").getId();
		final DefaultClientModelContext context = newContext();
		final Player player = context.get(Player.class, id);
		// The team is persisted before the listener is added, so the first recorded event comes
		// from the player update below.
		final Team team = context.create(Team.class);
		context.persist();
		final List<ModelContextChangeEvent> events = new ArrayList<ModelContextChangeEvent>();
		context.addModelChangeListener(event -> { if (event.isPersisted()) events.add(event); });

		player.setName("Bea");
		player.setTeam(team);
		assertTrue(context.isDirty());
		// Only the player counts as changed, because the team was already persisted and is merely
		// referenced.
		assertArrayEquals(new Object[] { player }, context.getChangedObjects());
		context.setDescription("rename Ann");
		context.persist();

		assertFalse(context.isDirty());
		assertEquals(0, context.getChangedObjects().length);
		// The player was stored at revision 1 by persistedPlayer, and this update is expected to
		// raise it to 2.
		assertEquals(Integer.valueOf(2), ((IModelProxy) player).$MAYNSTALL_getModelObjectMeta().getRevision());
		final ModelContextChangeEvent.ModelObjectChange change = events.get(0).getChanges()[0];
		assertEquals(ModelChangeOperation.Update, change.type);
		assertEquals(Player.class.getName(), change.interfaceClass);
		// The name is reported as a changed attribute and the team as a changed reference, in
		// separate sets.
		assertEquals(Set.of("name"), change.changedAttrs);
		assertEquals(Set.of("team"), change.changedRefs);
		final Player read = newContext().get(Player.class, id);
		assertEquals("Bea", read.getName());
		assertEquals(team.getId(), read.getTeam().getId());
	}

	@Test
	public void deleteRemovesThePersistedObjectAndDropsANewOne() throws Exception {
		final Long id = persistedPlayer("Cid").getId();
		final DefaultClientModelContext context = newContext();
		final Player player = context.get(Player.class, id);
		player.setName("Cy");
		context.delete(player);
		// Once deleted, the object is gone from get in this context even before persist; it waits
		// in getPendingDeletes until persist clears it.
		assertNull(context.get(Player.class, id));
		assertTrue(context.getPendingDeletes().contains(player));
		context.persist();
		assertTrue(context.getPendingDeletes().isEmpty());
		assertNull(newContext().get(Player.class, id));

		final List<ModelContextChangeEvent> events = new ArrayList<ModelContextChangeEvent>();
		context.addModelChangeListener(event -> { if (event.isPersisted()) events.add(event); });
		// Deleting an object that was created but never persisted leaves nothing to store: the
		// context is not dirty, and persist sends no persisted event.
		context.delete(context.create(Player.class));
		assertFalse(context.isDirty());
		context.persist();
		assertTrue(events.isEmpty());
	}

	@Test
	public void revisionConflictAndDeletedElsewhereLeaveThePendingChanges() throws Exception {
		final Long id = persistedPlayer("Dan").getId();
		final DefaultClientModelContext first = newContext();
		first.get(Player.class, id).setName("first");
		final DefaultClientModelContext second = newContext();
		// Only second checks revisions. It loaded the player before first's persist raised the
		// stored revision, so its persist fails and keeps its player as changed.
		second.setCheckForRevisionConflicts(true);
		final Player player = second.get(Player.class, id);
		player.setName("second");
		first.persist();
		try {
			second.persist();
			fail("a stale update was stored");
		} catch (RevisionCheckException e) {
			assertArrayEquals(new Object[] { player }, second.getChangedObjects());
		}

		final DefaultClientModelContext third = newContext();
		third.get(Player.class, id).setName("third");
		// first deletes the player that third still holds as changed, so third's persist fails
		// with NoObjectException and third stays dirty.
		first.delete(first.get(Player.class, id));
		first.persist();
		try {
			third.persist();
			fail("an update of a deleted object was stored");
		} catch (NoObjectException e) {
			assertTrue(third.isDirty());
		}
	}
}
