/*
 * Checks when a context goes to the server. This covers lazy proxies loading on first read,
 * populate with and without synch, background loads in non-blocking mode with error handlers,
 * delayed change events from setters, forgetting parts of an object, join, and reset. store()
 * saves one player with a team once for the class, and each test reads them through its own new
 * context. The number of populate events recorded is the measure of server loads.
 */
package org.eclipse.maynstall.client.model.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.maynstall.client.model.provider.TestModel.Player;
import org.eclipse.maynstall.client.model.provider.TestModel.Team;
import org.eclipse.maynstall.model.core.CriteriaDepth;
import org.eclipse.maynstall.model.core.Depth;
import org.eclipse.maynstall.model.core.IBackgroundPopulateErrorHandler;
import org.eclipse.maynstall.model.core.ModelContextChangeEvent;
import org.eclipse.maynstall.model.core.exceptions.ModelContextException;
import org.eclipse.maynstall.model.core.exceptions.NoObjectException;
import org.junit.BeforeClass;
import org.junit.Test;

public class LoadingTest extends ModelTestSupport {

	/**
	 * Depth used by populate and join: attributes plus the ids of referenced objects.
	 */
	private static final Depth ALL = Depth.AttributesAndReferenceIDs;

	/**
	 * Ids of the player and team saved by store(), set once per class and read by every test.
	 */
	private static Long s_player, s_team;

	/**
	 * Adds the background error handler to the populate recorder, so one listener sees both loads
	 * and failures.
	 */
	static class Recorder extends PopulateRecorder implements IBackgroundPopulateErrorHandler {

		final List<Object> m_failed = new ArrayList<Object>();

		public synchronized void populateError(Object object, Throwable error) {
			// A missing object is recorded as the object itself and any other failure as the
			// Throwable, so the assertions can tell a not-found from other errors.
			m_failed.add(error instanceof NoObjectException ? object : error);
		}
	}

	@BeforeClass
	public static void store() throws Exception {
		final DefaultClientModelContext context = newContext();
		final Player player = context.create(Player.class);
		player.setName("Ann");
		player.setTeam(context.create(Team.class));
		context.persist();
		// The ids are read after persist, which assigns them.
		s_player = player.getId();
		s_team = player.getTeam().getId();
	}

	private static Recorder record(DefaultClientModelContext context) {
		final Recorder recorder = new Recorder();
		context.addModelPopulateListener(recorder);
		return recorder;
	}

	@Test
	public void lazyProxyLoadsOnItsFirstRead() throws Throwable {
		final DefaultClientModelContext context = newContext();
		final Recorder loads = record(context);
		final Player player = context.get(Player.class, s_player, Depth.Lazy);
		// Getting a lazy proxy loads nothing. The first getName loads once, and getTeam is
		// answered from that same load.
		assertEquals(0, loads.m_loads.size());
		assertEquals("Ann", player.getName());
		player.getTeam();
		assertEquals(1, loads.m_loads.size());
		// An unknown id answers null rather than throwing.
		assertNull(context.get(Player.class, 4242L));

		// While the server is unreachable the get throws ModelContextException. Once the URL is
		// restored the same id answers null, and neither attempt adds a populate event.
		withServerUnreachable(() -> assertThrows(ModelContextException.class, () -> context.get(Team.class, s_team + 1)));
		assertNull(context.get(Team.class, s_team + 1));
		assertEquals(1, loads.m_loads.size());
	}

	@Test
	public void populateLoadsAgainWhenSynchElseOnlyWhenDataIsMissing() throws Exception {
		final DefaultClientModelContext context = newContext();
		final Recorder loads = record(context);
		// The team is read with a depth holding only "name", so populating it at ALL loads again
		// (2). The lazy player's first populate loads (3); the repeat with synch false finds the
		// data present and skips. Synch true loads anyway (4).
		final Team team = context.get(Team.class, s_team, new CriteriaDepth(ALL).addAttribute("name"));
		context.populate(team, ALL, false);
		final Player player = context.get(Player.class, s_player, Depth.Lazy);
		context.populate(player, ALL, false);
		context.populate(player, ALL, false);
		assertEquals(3, loads.m_loads.size());
		context.populate(player, ALL, true);
		assertEquals(4, loads.m_loads.size());
	}

	@Test
	public void nonBlockingReadLoadsOnceInTheBackgroundAndReportsFailures() throws Exception {
		final DefaultClientModelContext context = newContext();
		// Non-blocking reads answer at once with what is cached and load in a background job.
		context.setNonBlocking(true);
		final Recorder loads = record(context), other = record(context);
		final Player player = context.get(Player.class, s_player);
		final Player unknown = context.get(Player.class, 4242L);
		// Holding the context keeps the background load pending while the object is read again
		synchronized (context) {
			// The name is still null here, and the repeated reads start no second load, as the
			// single populate event below shows.
			assertNull(player.getName());
			player.getTeam();
			unknown.getName();
		}
		// Joining all jobs waits for the background load and its error reports before the checks.
		Job.getJobManager().join(null, null);
		assertEquals(1, loads.m_loads.size());
		assertEquals("Ann", player.getName());
		// The unknown player is reported to every registered handler, here both recorders.
		assertEquals(List.of(unknown), loads.m_failed);
		assertEquals(List.of(unknown), other.m_failed);
	}

	@Test
	public void settersRaiseOneChangeEventHalfASecondLater() throws Exception {
		final DefaultClientModelContext context = newContext();
		final List<ModelContextChangeEvent> events = new ArrayList<ModelContextChangeEvent>();
		context.addModelChangeListener(events::add);
		final Player player = context.get(Player.class, s_player);
		final long start = System.currentTimeMillis();
		player.setName("Bo");
		player.setNumber(7);
		player.setTeam(null);
		Job.getJobManager().join(null, null);
		// Joining the jobs lets the delayed event fire; at least 450 ms elapsed shows that it is
		// held back about half a second and merges all three setters.
		assertTrue(System.currentTimeMillis() - start >= 450);
		assertEquals(1, events.size());
		final Set<String> changes = new HashSet<String>();
		for (var c : events.get(0).getChanges()) {
			// Each change becomes one string of operation, interface, id, and changed attributes,
			// references and collections, so the set comparison ignores order.
			changes.add(c.type + " " + c.interfaceClass + ":" + c.identifier + c.changedAttrs + c.changedRefs + c.changedCollections);
		}
		// Clearing the player's team also changes the team's players collection, so the team
		// appears as a second update.
		assertEquals(Set.of("Update " + Player.class.getName() + ":" + s_player + "[name, number][team][]",
				"Update " + Team.class.getName() + ":" + s_team + "[][][players]"), changes);
	}

	@Test
	public void forgottenPartsLoadAgainOnTheNextRead() throws Exception {
		final DefaultClientModelContext context = newContext();
		final Recorder loads = record(context);
		final Team team = context.get(Team.class, s_team);
		// Loads so far: the get (1) and the players set (2); the second size call reuses it. After
		// forgetSets the set loads again (3), while getName still uses the loaded attributes.
		assertEquals(1, team.getPlayers().size());
		team.getPlayers().size();
		context.forgetSets(team, "players");
		team.getPlayers().size();
		team.getName();
		assertEquals(3, loads.m_loads.size());
		context.forgetAttributes(team);
		team.getName();
		team.getPlayers().size();
		assertEquals(4, loads.m_loads.size());
		// forgetObject drops both attributes and sets, so the next set read costs two loads,
		// ending at 6.
		context.forgetObject(team);
		team.getPlayers().size();
		assertEquals(6, loads.m_loads.size());
	}

	@Test
	public void joinGivesTheCachedProxyOrFetchesItAndResetForgetsAll() throws Exception {
		final DefaultClientModelContext context = newContext();
		final Recorder loads = record(context);
		final Team elsewhere = newContext().get(Team.class, s_team, Depth.Lazy);
		// Joining another context's proxy answers this context's own proxy for the same id. It is
		// fetched (load 1) and cached, so the later get returns it.
		final Object team = context.join(elsewhere, ALL);
		assertNotSame(elsewhere, team);
		assertSame(team, context.get(Team.class, s_team));
		final Player player = context.get(Player.class, s_player);
		// A proxy this context already owns is answered as is; the player get above was load 2.
		assertSame(player, context.join(player, ALL));
		assertEquals(2, loads.m_loads.size());

		context.create(Team.class);
		player.setTeam(null);
		context.delete(player);
		// reset discards the new team, the reference change, the delete and the cache. persist
		// then raises no event, and the player get loads a new proxy (load 3).
		context.reset();
		assertEquals(0, context.getChangedObjects().length);
		final List<Object> events = new ArrayList<Object>();
		context.addModelChangeListener(events::add);
		context.persist();
		assertEquals(List.of(), events);
		assertNotSame(player, context.get(Player.class, s_player));
		assertEquals(3, loads.m_loads.size());
		final DefaultClientModelContext other = newContext();
		final Team gone = other.create(Team.class);
		other.persist();
		other.delete(gone);
		other.persist();
		// Joining an object that was deleted on the server answers null.
		assertNull(context.join(gone, ALL));
	}
}
