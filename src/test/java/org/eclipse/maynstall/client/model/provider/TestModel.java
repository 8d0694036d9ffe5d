/*
 * Plain entity classes that the tests create, persist and reload through the client model context.
 * Team and Player are linked both ways, and Star extends Player with one more attribute. Order is
 * keyed by two fields bundled in OrderKey, and Coach and Badge are annotated with DynamicExposure
 * procedures.
 */
package org.eclipse.maynstall.client.model.provider;

import java.util.Objects;
import java.util.Set;

import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import org.eclipse.maynstall.model.annotations.DynamicExposure;

/**
 * The model classes of the tests.
 */
public class TestModel {

	public static class Team {
		@Id
		private Long id;
		private String name;
		/**
		 * This is the inverse side: mappedBy names Player.team, so under JPA rules the link is
		 * recorded by setting the team on each player, not by filling this set.
		 */
		@OneToMany(mappedBy = "team")
		private Set<Player> players;

		public Long getId() { return id; }
		public void setId(Long id) { this.id = id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public Set<Player> getPlayers() { return players; }
		public void setPlayers(Set<Player> players) { this.players = players; }
	}

	public static class Player {
		@Id
		private Long id;
		private String name;
		private int number;
		@ManyToOne
		private Team team;

		public Long getId() { return id; }
		public void setId(Long id) { this.id = id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getNumber() { return number; }
		public void setNumber(int number) { this.number = number; }
		public Team getTeam() { return team; }
		public void setTeam(Team team) { this.team = team; }
	}

	/**
	 * Inherits the id, name, number and team of Player and adds a single attribute of its own.
	 */
	public static class Star extends Player {
		private String award;

		public String getAward() { return award; }
		public void setAward(String award) { this.award = award; }
	}

	public static class OrderKey {
		private String code;
		private int num;

		public String getCode() { return code; }
		public void setCode(String code) { this.code = code; }
		public int getNum() { return num; }
		public void setNum(int num) { this.num = num; }

		@Override
		public boolean equals(Object o) {
			// Two keys are equal only when both code (compared null-safe) and num match; hashCode
			// hashes the same two fields, so equal keys hash alike.
			return o instanceof OrderKey && Objects.equals(code, ((OrderKey) o).code) && num == ((OrderKey) o).num;
		}

		@Override
		public int hashCode() { return Objects.hash(code, num); }
	}

	@IdClass(OrderKey.class)
	public static class Order {
		@Id
		private String code;
		@Id
		private int num;
		private String note;

		public String getCode() { return code; }
		public void setCode(String code) { this.code = code; }
		public int getNum() { return num; }
		public void setNum(int num) { this.num = num; }
		public String getNote() { return note; }
		public void setNote(String note) { this.note = note; }
	}

	/** Loads through the procedure "code": every coach whose code is the id. */
	@DynamicExposure(procedure = "code")
	public static class Coach {
		@Id
		private Long id;
		private String code;

		public Long getId() { return id; }
		public void setId(Long id) { this.id = id; }
		public String getCode() { return code; }
		public void setCode(String code) { this.code = code; }
	}

	/** Loads through the procedure "none", which names no attribute, so the server rejects it. */
	@DynamicExposure(procedure = "none")
	public static class Badge {
		@Id
		private Long id;
		private String name;

		public Long getId() { return id; }
		public void setId(Long id) { this.id = id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
	}
}
