// The example: it does the host's part (launches the OSGi framework, starts the bundle's activator,
// creates and inits a context), then persists two objects and reads them back in a second context.
package example;

import java.nio.file.Files;
import java.util.Map;
import java.util.ServiceLoader;

import javax.persistence.Id;
import javax.persistence.ManyToOne;

import org.eclipse.maynstall.client.model.provider.DefaultClientModelContext;
import org.eclipse.maynstall.client.model.provider.internal.ModelProviderActivator;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Player.team becomes a RefAttribute, written as a ref element with the team's type and id.
 */
public class Example {

	public static class Team {
		@Id
		private Long id;
		private String name;

		public Long getId() { return id; }
		public void setId(Long id) { this.id = id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
	}

	public static class Player {
		@Id
		private Long id;
		private String name;
		/**
		 * A primitive: its proxied getter answers 0 rather than null while the value is not
		 * loaded.
		 */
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

	public static void main(String[] args) throws Exception {
		// Takes the first FrameworkFactory that ServiceLoader finds on the class path, where
		// next() throws if there is none, and gives the framework a fresh temporary storage
		// directory.
		final Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next()
				.newFramework(Map.of(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString()));
		framework.start();
		// Started by hand with the framework's own bundle context, so the PackageAdmin is kept in
		// the activator's static field before any context is made.
		new ModelProviderActivator().start(framework.getBundleContext());

		final DefaultClientModelContext context = newContext();
		final Team team = context.create(Team.class);
		team.setName("Rovers");
		final Player player = context.create(Player.class);
		player.setName("Ann");
		player.setNumber(9);
		player.setTeam(team);
		context.persist();

		final DefaultClientModelContext second = newContext();
		// Reads the player in the second context by the id the first player holds after persist;
		// the team is then reached through the player's reference.
		final Player readPlayer = second.get(Player.class, player.getId());
		final Team readTeam = readPlayer.getTeam();
		System.out.println("Team " + readTeam.getId() + ": name=" + readTeam.getName());
		System.out.println("Player " + readPlayer.getId() + ": name=" + readPlayer.getName() + ", number=" + readPlayer.getNumber() + ", team=Team " + readTeam.getId());
		framework.stop();
	}

	private static DefaultClientModelContext newContext() {
		final DefaultClientModelContext context = new DefaultClientModelContext();
		context.init(context, null, false);
		return context;
	}
}
