/*
 * Checks that a player's team reference and the team's players set stay in step in both
 * directions. Adding to or removing from the set sets or clears the reference, setting the
 * reference moves the player between sets, and deleting a player drops it from the set. It also
 * checks that persist reports the team's collection change, and that refresh applies another
 * context's create, update and delete to proxies already loaded.
 */
package org.eclipse.maynstall.client.model.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.maynstall.client.model.provider.TestModel.Player;
import org.eclipse.maynstall.client.model.provider.TestModel.Team;
import org.eclipse.maynstall.client.model.provider.internal.LazyLoadingSet;
import org.eclipse.maynstall.model.core.ModelChangeOperation;
import org.eclipse.maynstall.model.core.ModelContextChangeEvent;
import org.junit.Test;

public class ReferencesTest extends ModelTestSupport {

	/**
	 * Creates the player unpersisted in the given context; team may be null.
	 */
	private static Player player(DefaultClientModelContext context, String name, Team team) throws Exception {
		final Player player = context.create(Player.class);
		player.setName(name);
		player.setTeam(team);
		return player;
	}

	@Test
	public void referencesAndMappingCollectionsStayInStep() throws Exception {
		final DefaultClientModelContext setup = newContext();
		final Team red = setup.create(Team.class);
		final Player ann = player(setup, "Ann", red);
		final Player bob = player(setup, "Bob", red);
		final Player cid = player(setup, "Cid", null);
		setup.persist();

		final DefaultClientModelContext context = newContext();
		final Team team = context.get(Team.class, red.getId());
		final Set<Player> players = team.getPlayers();
		// The players set starts unpopulated and loads its elements on first use.
		assertFalse(((LazyLoadingSet) (Object) players).isPopulated());
		final Player readAnn = context.get(Player.class, ann.getId());
		final Player readBob = context.get(Player.class, bob.getId());
		// The set holds the same proxies the gets answer, and each player's team is the team proxy
		// already held.
		assertEquals(Set.of(readAnn, readBob), players);
		assertSame(team, readAnn.getTeam());

		final Team blue = context.create(Team.class);
		// A new team's set is empty without any load.
		assertTrue(blue.getPlayers().isEmpty());
		final Player readCid = context.get(Player.class, cid.getId());
		// Adding Cid to the set sets his team, removing Ann clears hers, and setting Bob's team to
		// blue moves him from red's set into blue's.
		players.add(readCid);
		assertSame(team, readCid.getTeam());
		players.remove(readAnn);
		assertNull(readAnn.getTeam());
		readBob.setTeam(blue);
		assertEquals(Set.of(readCid), players);
		assertEquals(Set.of(readBob), blue.getPlayers());

		final List<ModelContextChangeEvent> events = new ArrayList<ModelContextChangeEvent>();
		// Only persisted events are kept, so events.get(0) is the one raised by persist.
		context.addModelChangeListener(event -> { if (event.isPersisted()) events.add(event); });
		context.persist();
		boolean teamNamed = false;
		for (final ModelContextChangeEvent.ModelObjectChange change : events.get(0).getChanges()) {
			// Red must be reported as an update whose changed collections are exactly players.
			teamNamed |= change.type == ModelChangeOperation.Update && change.identifier.equals(red.getId()) && change.changedCollections.equals(Set.of("players"));
		}
		assertTrue(teamNamed);
		final Team stored = newContext().get(Team.class, red.getId());
		// Only Cid remains in red on the server: Ann was removed and Bob moved to blue.
		assertEquals(1, stored.getPlayers().size());
		assertEquals("Cid", stored.getPlayers().iterator().next().getName());

		// Deleting Cid, not yet persisted, removes him from the set at once.
		context.delete(readCid);
		assertTrue(players.isEmpty());
	}

	@Test
	public void refreshAppliesAnotherContextsCreateUpdateAndDelete() throws Exception {
		final DefaultClientModelContext first = newContext();
		final Team team = first.create(Team.class);
		final Player ann = player(first, "Ann", team);
		final Player bob = player(first, "Bob", team);
		first.persist();

		final DefaultClientModelContext second = newContext();
		final PopulateRecorder populates = new PopulateRecorder();
		second.addModelPopulateListener(populates);
		final Set<Player> players = second.get(Team.class, team.getId()).getPlayers();
		assertEquals(2, players.size());
		final Player secondAnn = second.get(Player.class, ann.getId());

		final List<ModelContextChangeEvent> events = new ArrayList<ModelContextChangeEvent>();
		first.addModelChangeListener(event -> { if (event.isPersisted()) events.add(event); });
		ann.setName("Anna");
		first.delete(bob);
		final Player cid = player(first, "Cid", team);
		player(first, "Dee", null);
		first.persist();
		// Clearing the recorded loads keeps only those caused by refresh.
		populates.m_loads.clear();
		// Applies the first context's persisted changes: Ann's rename, Bob's delete, Cid created
		// into the team, and Dee created with no team.
		second.refresh(events.get(0).getChanges());

		assertEquals("Anna", secondAnn.getName());
		assertNull(second.get(Player.class, bob.getId()));
		final Player secondCid = second.get(Player.class, cid.getId());
		// The set held from before now holds Ann and the new Cid, and refresh loaded both in its
		// first populate event.
		assertEquals(Set.of(secondAnn, secondCid), players);
		assertTrue(populates.m_loads.get(0).containsAll(List.of(secondAnn, secondCid)));
	}
}
