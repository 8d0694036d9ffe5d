/*
 * Checks execute, which runs a named server procedure with string arguments and answers the
 * matching proxies. The first test seeds four players over two persists, then checks the results,
 * the subtype, and that a single populate event covers every answered object. The second uses
 * Coach, whose lazy load runs a procedure that also brings related coaches, together with the
 * switch that bypasses it. The third shows a rejected procedure raising PopulateException while a
 * lazy Badge still loads on its own.
 */
package org.eclipse.maynstall.client.model.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.eclipse.maynstall.client.model.provider.TestModel.Badge;
import org.eclipse.maynstall.client.model.provider.TestModel.Coach;
import org.eclipse.maynstall.client.model.provider.TestModel.Player;
import org.eclipse.maynstall.client.model.provider.TestModel.Star;
import org.eclipse.maynstall.model.core.Depth;
import org.eclipse.maynstall.model.core.ExecuteResult;
import org.eclipse.maynstall.model.core.exceptions.PopulateException;
import org.junit.Test;

public class ExecuteTest extends ModelTestSupport {

	/**
	 * Creates and fills a player without persisting; type may be Star so that the subtype is
	 * stored.
	 */
	private static void player(DefaultClientModelContext context, Class<? extends Player> type, long id, int number) throws Exception {
		final Player player = context.create(type);
		player.setId(id);
		player.setName("P" + id);
		player.setNumber(number);
	}

	@Test
	public void executeAnswersTheProxiesInOrderAndPopulatesEveryObject() throws Exception {
		final DefaultClientModelContext setup = newContext();
		player(setup, Star.class, 50, 9);
		player(setup, Player.class, 30, 7);
		setup.persist(); // the server answers in the order it stored them: 30 before 4
		player(setup, Player.class, 4, 9);
		player(setup, Player.class, 8, 5);
		setup.persist();

		final DefaultClientModelContext context = newContext();
		final PopulateRecorder recorder = new PopulateRecorder();
		context.addModelPopulateListener(recorder);
		// Three players have number 9 or 7 (ids 50, 30 and 4); player 8 has number 5 and is left
		// out.
		final ExecuteResult result = context.execute(Player.class, "number", "9", "7");
		final Object[] results = result.getResults();
		assertEquals(3, results.length);
		assertEquals(4L, (long) ((Player) results[0]).getId());
		assertEquals(30L, (long) ((Player) results[1]).getId());
		// The Star comes back as a Star proxy, not as a plain Player.
		assertTrue(results[2] instanceof Star);
		assertEquals("P50", ((Player) results[2]).getName());
		assertEquals("P30", ((Player) results[1]).getName());
		// the reads above loaded nothing more: one populate event, of every object answered
		assertEquals(List.of(List.of(result.getObjects())), recorder.m_loads);
		// getObjects holds the same three proxies as getResults; only membership is checked here,
		// not order.
		assertEquals(3, result.getObjects().length);
		assertTrue(List.of(result.getObjects()).containsAll(List.of(results)));
		// Player 4's delete is not yet persisted, yet the next execute already leaves it out and
		// answers two.
		context.delete(results[0]);
		assertEquals(2, context.execute(Player.class, "number", "9", "7").getResults().length);
	}

	@Test
	public void dynamicExposurePopulatesThroughTheProcedureUnlessBypassed() throws Exception {
		final DefaultClientModelContext setup = newContext();
		// Both coaches get code "10", which equals the first coach's id.
		for (long id = 10; id <= 11; id++) {
			final Coach coach = setup.create(Coach.class);
			coach.setId(id);
			coach.setCode("10");
		}
		setup.persist();

		final DefaultClientModelContext context = newContext();
		final PopulateRecorder recorder = new PopulateRecorder();
		context.addModelPopulateListener(recorder);
		final Coach a = context.get(Coach.class, 10L, Depth.Lazy);
		// one execute with A's id brings A and B (whose code is A's id), no get
		assertEquals("10", a.getCode());
		assertEquals("10", context.get(Coach.class, 11L, Depth.Lazy).getCode());
		// A single populate event holding two objects shows that the second get was answered from
		// what the first read loaded.
		assertEquals(1, recorder.m_loads.size());
		assertEquals(2, recorder.m_loads.get(0).size());
		assertTrue(recorder.m_loads.get(0).contains(a));

		// With the bypass on, forgetting a and reading it again loads a alone, as the second event
		// lists only a.
		context.setBypassPopulateTriggers(Coach.class, true);
		context.forgetObject(a);
		assertEquals("10", a.getCode());
		assertEquals(List.of(a), recorder.m_loads.get(1));

		// Clearing the bypass brings the procedure load back, so the third event again holds two
		// objects.
		context.setBypassPopulateTriggers(Coach.class, false);
		context.forgetObject(a);
		assertEquals("10", a.getCode());
		assertEquals(3, recorder.m_loads.size());
		assertEquals(2, recorder.m_loads.get(2).size());
	}

	@Test
	public void aRejectedProcedureThrowsAndDynamicExposureFallsBackToThePlainLoad() throws Exception {
		final DefaultClientModelContext setup = newContext();
		final Badge badge = setup.create(Badge.class);
		badge.setId(1L);
		badge.setName("gold");
		setup.persist();

		final DefaultClientModelContext context = newContext();
		try {
			// The server rejects procedure "none", and execute surfaces this as PopulateException.
			context.execute(Badge.class, "none", "1");
			fail("the server rejected the procedure");
		} catch (PopulateException e) {
		}
		final PopulateRecorder recorder = new PopulateRecorder();
		context.addModelPopulateListener(recorder);
		// After that failure, a lazy Badge still loads on its first read, in one event holding
		// just itself.
		final Badge lazy = context.get(Badge.class, 1L, Depth.Lazy);
		assertEquals("gold", lazy.getName());
		assertEquals(List.of(List.of(lazy)), recorder.m_loads);
	}
}
