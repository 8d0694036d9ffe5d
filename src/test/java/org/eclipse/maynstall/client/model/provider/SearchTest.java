/*
 * Checks search over a fixed data set that persistPlayers stores once. This covers constraints on
 * attributes and references, the answer's order and populate count, pending creates and deletes,
 * subtypes, custom depths, and the query-language round trip. It also covers misuse and an
 * unreachable server. Each test uses a new context and persists nothing, so its changes do not
 * reach other tests.
 */
package org.eclipse.maynstall.client.model.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;


import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.model.provider.TestModel.Player;
import org.eclipse.maynstall.client.model.provider.TestModel.Star;
import org.eclipse.maynstall.client.model.provider.TestModel.Team;
import org.eclipse.maynstall.client.model.provider.internal.DefaultSearchCriteria;
import org.eclipse.maynstall.client.model.provider.internal.DefaultSearchCriteria.Type;
import org.eclipse.maynstall.client.model.provider.internal.ModelObjectMeta;
import org.eclipse.maynstall.model.core.Constraint;
import org.eclipse.maynstall.model.core.CriteriaDepth;
import org.eclipse.maynstall.model.core.Depth;
import org.eclipse.maynstall.model.core.SearchCriteria;
import org.eclipse.maynstall.model.core.exceptions.PopulateException;
import org.eclipse.maynstall.model.provider.common.proxy.IModelProxy;
import org.junit.BeforeClass;
import org.junit.Test;

public class SearchTest extends ModelTestSupport {

	/**
	 * Ids of the two teams, read after persist assigns them.
	 */
	private static Long s_rovers;

	private static Long s_lions;

	/** Rovers: Ann (id 2), Bob (10); Lions: Cid (9), the Star Dee (5). */
	@BeforeClass
	public static void persistPlayers() throws Exception {
		final DefaultClientModelContext context = newContext();
		final Team rovers = context.create(Team.class);
		final Team lions = context.create(Team.class);
		// Only Rovers gets a name; Lions stays unnamed.
		rovers.setName("Rovers");
		player(context.create(Player.class), 2, "Ann", 9, rovers);
		player(context.create(Player.class), 10, "Bob", 7, rovers);
		player(context.create(Player.class), 9, "Cid", 9, lions);
		// Dee is created as a Star; player returns the same type, so setAward is reachable.
		player(context.create(Star.class), 5, "Dee", 9, lions).setAward("MVP");
		context.persist();
		s_rovers = rovers.getId();
		s_lions = lions.getId();
	}

	@Test
	public void searchReturnsTheMatchingPersistedObjectsPopulatedAndOrdered() throws Exception {
		final DefaultClientModelContext context = newContext();
		final PopulateRecorder recorder = new PopulateRecorder();
		context.addModelPopulateListener(recorder);
		// Three players have number 9. A lazy team proxy works as a constraint value and picks Ann
		// and Bob. Each search adds one populate event, three in all.
		assertEquals("Ann9 Cid9 Dee9", names(search(context, "number", 9)));
		assertEquals("Ann9 Bob7", names(search(context, "team", context.get(Team.class, s_rovers, Depth.Lazy))));
		assertEquals("Ann9 Cid9 Bob7 Dee9", names(context.search(context.createSearchCriteria(Player.class))));
		assertEquals(3, recorder.m_loads.size());
	}

	@Test
	public void newMatchingObjectsAreFoundAndPendingDeletesAreNot() throws Exception {
		final DefaultClientModelContext context = newContext();
		// Eve has no number and does not match. The unnamed new player with 9 matches and prints
		// as "null9". Cid (id 9) is pending delete and left out.
		context.create(Player.class).setName("Eve");
		context.create(Player.class).setNumber(9);
		context.delete(context.get(Player.class, 9L));
		assertEquals("Ann9 null9 Dee9", names(search(context, "number", 9)));
	}

	@Test
	public void aResultOfASubtypeComesBackAsThatSubtype() throws Exception {
		// Dee is stored as a Star, and the search answers a Star proxy that carries her award.
		assertEquals("MVP", ((Star) search(newContext(), "name", "Dee")[0]).getAward());
	}

	@Test
	public void aCustomDepthLoadsItsAttributesAndReferenceAndIsRemembered() throws Exception {
		final DefaultClientModelContext context = newContext();
		final PopulateRecorder recorder = new PopulateRecorder();
		context.addModelPopulateListener(recorder);
		final SearchCriteria<Player> criteria = context.createSearchCriteria(Player.class);
		// The depth loads only "name", plus the team reference at attributes and reference ids.
		final CriteriaDepth depth = new CriteriaDepth(Depth.AttributesAndReferenceIDs).addAttribute("name").addReference("team", Depth.AttributesAndReferenceIDs);
		criteria.setDepth(depth);
		final Object[] found = context.search(criteria.addConstraint(criteria.getConstraintFactory().equal("team", context.get(Team.class, s_rovers, Depth.Lazy))));
		String names = "";
		for (final Object player : found) {
			final ModelObjectMeta meta = (ModelObjectMeta) ((IModelProxy) player).$MAYNSTALL_getModelObjectMeta();
			// Each result remembers the very depth object, and number, which is outside the depth,
			// stays unloaded.
			assertSame(depth, meta.getCustomDepth());
			assertNull(meta.getPropertyMeta("number").getValue());
			names += ((Player) player).getName() + ((Player) player).getTeam().getName() + " ";
		}
		assertEquals("AnnRovers BobRovers ", names);
		// The team names came with the search itself, so there is one populate event in all.
		assertEquals(1, recorder.m_loads.size());
	}

	@Test
	public void constraintsReadBackFromTheQueryLanguageAnswerTheSame() throws Exception {
		final DefaultClientModelContext context = newContext();
		final Team lions = context.get(Team.class, s_lions, Depth.Lazy);
		final Player fay = context.create(Player.class);
		fay.setNumber(9);
		// Fay is new and unpersisted, with number 9 on Lions, so she matches both constraints.
		fay.setTeam(lions);
		final SearchCriteria<Player> written = context.createSearchCriteria(Player.class);
		written.addConstraint(written.getConstraintFactory().equal("number", 9));
		written.addConstraint(written.getConstraintFactory().equal("team", lions));
		final SearchCriteria<Player> read = context.createSearchCriteria(Player.class);
		// Written to the query language and read into new criteria, the constraints must give the
		// same answer, element by element.
		read.fromQueryLanguage(written.toQueryLanguage(new MaynstallActionRequest().getRequestData()));
		final Object[] found = context.search(written);
		// Cid, the unnamed Fay and Dee match; Ann and Bob play for Rovers.
		assertEquals("Cid9 null9 Dee9", names(found));
		assertArrayEquals(found, context.search(read));
	}

	@Test
	public void misuseAndAFailingServerThrow() throws Throwable {
		final DefaultClientModelContext context = newContext();
		final SearchCriteria<Player> criteria = context.createSearchCriteria(Player.class);
		final Constraint constraint = criteria.getConstraintFactory().equal("number", 9);
		// Criteria of type get or delete take one constraint; a second one is refused with
		// IllegalArgumentException.
		for (final Type type : new Type[] { Type.get, Type.delete }) {
			final DefaultSearchCriteria<Player> single = new DefaultSearchCriteria<Player>(Player.class, type, context);
			single.addConstraint(constraint);
			assertThrows(IllegalArgumentException.class, () -> single.addConstraint(constraint));
		}
		// A Constraint that the factory did not make is refused.
		assertThrows(IllegalArgumentException.class, () -> criteria.addConstraint(new Constraint() {
		}));
		// With no server listening, search fails with PopulateException.
		withServerUnreachable(() -> assertThrows(PopulateException.class, () -> context.search(criteria.addConstraint(constraint))));
	}

	/**
	 * Fills a new player of any subtype and returns it with that type, so the caller can go on
	 * with subtype setters such as setAward.
	 */
	private static <T extends Player> T player(T player, long id, String name, int number, Team team) {
		player.setId(id);
		player.setName(name);
		player.setNumber(number);
		player.setTeam(team);
		return player;
	}

	/**
	 * Searches players with a single equality constraint on one attribute or reference.
	 */
	private static Object[] search(DefaultClientModelContext context, String key, Object value) throws Exception {
		final SearchCriteria<Player> criteria = context.createSearchCriteria(Player.class);
		return context.search(criteria.addConstraint(criteria.getConstraintFactory().equal(key, value)));
	}

	/**
	 * Joins each player's name and number, separated by spaces; an unset name prints as "null".
	 */
	private static String names(Object[] players) {
		final StringBuilder text = new StringBuilder();
		for (final Object player : players) {
			text.append(' ').append(((Player) player).getName()).append(((Player) player).getNumber());
		}
		return text.toString().trim();
	}
}
