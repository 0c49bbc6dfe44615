package me.fennoto.justauction;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import me.fennoto.justauction.command.JaCommand;
import me.fennoto.justauction.config.ConfigUpdater;
import me.fennoto.justauction.config.Messages;
import me.fennoto.justauction.config.Settings;
import me.fennoto.justauction.economy.EconomyBridge;
import me.fennoto.justauction.economy.EconomySelector;
import me.fennoto.justauction.gui.MenuListener;
import me.fennoto.justauction.gui.MenuManager;
import me.fennoto.justauction.model.Sort;
import me.fennoto.justauction.notify.Settlements;
import me.fennoto.justauction.papi.PapiExpansion;
import me.fennoto.justauction.service.AuctionService;
import me.fennoto.justauction.service.ClaimService;
import me.fennoto.justauction.service.RecoveryLog;
import me.fennoto.justauction.storage.Database;
import me.fennoto.justauction.storage.ListingStore;
import me.fennoto.justauction.storage.Migrations;
import me.fennoto.justauction.storage.SqlListingStore;
import me.fennoto.justauction.util.Banner;
import me.fennoto.justauction.util.Stats;
import me.fennoto.justauction.util.UpdateChecker;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.jspecify.annotations.Nullable;

public final class JustAuctionPlugin extends JavaPlugin implements Listener {

	private volatile Settings settings;
	private volatile Messages messages;
	private volatile @Nullable Context context;
	private volatile @Nullable Database database;
	private @Nullable UpdateChecker updater;
	private Scheduler scheduler;
	/** repeating timers to stop on disable */
	private final List<Runnable> timers = new CopyOnWriteArrayList<>();
	/**
	 * Set on disable so a startup still finishing on another thread does not build services after
	 * shutdown.
	 */
	private volatile boolean shuttingDown;
	private long enableStarted;
	private int schemaVersion;

	@Override
	public void onEnable() {
		enableStarted = System.nanoTime();
		saveDefaultConfig();
		// add new config keys to the existing file; reload it if anything was added
		if (ConfigUpdater.update(this) > 0) {
			reloadConfig();
		}
		settings = Settings.load(getConfig(), getLogger());
		messages = Messages.load(this, settings.locale());
		scheduler = new PaperScheduler(this);

		List<String> aliases = settings.aliases().stream()
				.map(String::strip).filter(a -> !a.isEmpty()).toList();
		// Commands are registered through the lifecycle event before the database is ready;
		// handlers must cope with context() being null.
		getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event ->
				event.registrar().register(new JaCommand(this).build(),
						"Open the auction house", aliases));

		getServer().getPluginManager().registerEvents(new MenuListener(this), this);
		// The plugin is its own listener for join notices.
		getServer().getPluginManager().registerEvents(this, this);

		// the database is opened off the main thread; startup finishes on the global thread
		scheduler.runAsync(this::openDatabase);
	}

	private void openDatabase() {
		Database db = null;
		try {
			db = new Database(settings.dbConfig(getDataFolder().toPath()));
			int version = Migrations.migrate(db);
			// Assigned only after migrations succeed, so finishStartup never sees an unmigrated
			// database.
			this.database = db;
			this.schemaVersion = version;
			// A disable that ran meanwhile found no database to close, so it is closed here.
			if (shuttingDown) {
				db.close();
				return;
			}
			// Service objects are built on the global thread, not the async worker that opened the
			// database.
			scheduler.runGlobal(this::finishStartup);
		} catch (SQLException | RuntimeException e) {
			// Log an actionable message and disable ourselves: a server that can't store
			// auctions has no business running commands.
			// a self-signed MySQL cert is recognised by message text (catching the JDBC class
			// directly would need the optional driver on the compile classpath)
			String hint = String.valueOf(e.getMessage()).contains("Self signed")
					? " Hint: set storage.mariadb.ssl-mode to \"trust\" in config.yml"
							+ " (MySQL with a self-signed certificate)."
					: "";
			getLogger().log(Level.SEVERE, "Cannot open the database: " + e.getMessage()
					+ ". Check storage settings in config.yml."
					+ hint + " JustAuction is disabling itself.", e);
			// A database opened before the failure, e.g. of a migration, is closed again.
			if (db != null) {
				db.close();
			}
			// Disabling goes through the global thread because plugin management must not run from
			// the async worker.
			scheduler.runGlobal(() -> getServer().getPluginManager().disablePlugin(this));
		}
	}

	private void finishStartup() {
		if (shuttingDown) {
			return;
		}
		EconomySelector.Selected selected = EconomySelector.select(
				settings.economyBackend(), getName(), getLogger());
		// Disabling here still reaches onDisable, which closes the database opened before.
		if (selected == null) {
			getLogger().severe("No Vault economy provider found. Install an economy plugin"
					+ " (EssentialsX, CMI, ...) together with Vault or VaultUnlocked."
					+ " JustAuction is disabling itself.");
			getServer().getPluginManager().disablePlugin(this);
			return;
		}
		EconomyBridge economy = selected.bridge();

		SqlListingStore store = new SqlListingStore(database);
		RecoveryLog.File recovery = new RecoveryLog.File(getDataFolder().toPath().resolve("recovery"));
		// live settings so a reload takes effect on settlement, refunds and new listings
		AuctionService service = new AuctionService(store, economy, scheduler,
				recovery, getLogger(), System::currentTimeMillis, JaCommand::nameOf,
				() -> settings.service());
		service.hooks(new BukkitHooks());
		MenuManager menus = new MenuManager(scheduler);
		ClaimService claims = new ClaimService(store, scheduler, getLogger());
		Context ctx = new Context(this, scheduler, service, economy, claims, menus, settings, messages);
		// Published only once everything is built, so a non-null context is always complete.
		this.context = ctx;

		// resolve any purchase left mid-flight by a crash
		service.recoverStuck(0).whenComplete((actions, t) -> {
			if (t != null) {
				getLogger().log(Level.SEVERE, "Startup recovery failed", t);
			} else if (!actions.isEmpty()) {
				getLogger().warning("Startup recovery handled " + actions.size()
						+ " stuck purchase(s): " + actions);
			}
		});

		startTimers(service, store, menus);

		if (settings.updateCheck()) {
			// kept as a field so joining admins can be told about a newer version
			updater = new UpdateChecker(getPluginMeta().getVersion(), getLogger());
			scheduler.runAsync(updater::check);
			// 20 ticks per second, so 864000 ticks is twelve hours.
			long twelveHours = 20L * 60 * 60 * 12;
			timers.add(scheduler.runAsyncTimer(updater::check, twelveHours, twelveHours));
		}

		String economyName = selected.providerName();
		if (!Stats.start(this, settings, economyName)) {
			getLogger().fine("bStats not started (disabled in config.yml or no bStats id in this build)");
		}
		if (getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")
				&& new PapiExpansion(this).register()) {
			getLogger().info("PlaceholderAPI expansion registered (%justauction_...%)");
		}

		// one async round trip for the banner's listing count; failure passes -1
		store.browse(null, null, Sort.NEWEST, System.currentTimeMillis(), 0, 1)
				.whenComplete((page, t) -> Banner.print(getComponentLogger(), new Banner.Info(
						getPluginMeta().getVersion(), Bukkit.getMinecraftVersion(),
						selected.api(), economyName,
						settings.storageType().equals("sqlite") ? "SQLite" : "MariaDB",
						schemaVersion, settings.locale(),
						t == null ? page.total() : -1,
						(System.nanoTime() - enableStarted) / 1_000_000,
						settings.updateCheck())));
	}

	private void startTimers(AuctionService service, SqlListingStore store, MenuManager menus) {
		// expiry sweep: every 30s, expires due listings, then tells the online owners
		timers.add(scheduler.runAsyncTimer(() -> store.expireDue(System.currentTimeMillis(), 200)
				.whenComplete((list, t) -> {
					if (t != null) {
						getLogger().log(Level.WARNING, "Expiry sweep failed", t);
						return;
					}
					// Groups expiries so each owner gets one message with a count, not one per
					// listing.
					Map<UUID, Integer> perOwner = new HashMap<>();
					for (ListingStore.Expired e : list) {
						perOwner.merge(e.owner(), 1, Integer::sum);
					}
					perOwner.forEach((owner, count) -> {
						Player p = getServer().getPlayer(owner);
						if (p != null) {
							// Messages are sent on the player's own thread; a player who leaves
							// meanwhile gets nothing, since retired is null.
							scheduler.runForEntity(p, () -> p.sendMessage(messages.get(
									"expired.notice", Messages.text("count",
											Integer.toString(count)))), null);
						}
					});
				}), 100L, 600L));

		// bids: settle timed auctions whose window closed, every 10 seconds
		timers.add(scheduler.runAsyncTimer(() -> service.settleDue(50)
				.whenComplete((results, t) -> {
					// Read once, since disable may null the field while this callback runs.
					Context ctx = this.context;
					if (t != null) {
						getLogger().log(Level.WARNING, "Auction settlement sweep failed", t);
					} else if (ctx != null) {
						results.forEach(r -> Settlements.announce(ctx, r));
					}
				}), 100L, 200L));

		// pending refunds from the ledger: once at boot, then every minute
		service.processRefunds(0).whenComplete((n, t) -> {
			if (t != null) {
				getLogger().log(Level.WARNING, "Startup refund sweep failed", t);
			} else if (n > 0) {
				getLogger().warning("Paid " + n + " pending refund(s) from the ledger");
			}
		});
		// 30000 ms as an age limit, so refunds still being worked on are left alone.
		timers.add(scheduler.runAsyncTimer(() -> service.processRefunds(30_000L)
				.whenComplete((n, t) -> {
					if (t != null) {
						getLogger().log(Level.WARNING, "Refund sweep failed", t);
					} else if (n > 0) {
						getLogger().info("Paid " + n + " pending refund(s) from the ledger");
					}
				}), 20L * 60, 20L * 60));

		// every minute: recover purchases stuck for more than two minutes
		timers.add(scheduler.runAsyncTimer(() -> service.recoverStuck(120_000L).whenComplete((a, t) -> {
			if (t != null) {
				getLogger().log(Level.WARNING, "Recovery sweep failed", t);
			}
		}), 20L * 60, 20L * 60));

		// retention: drop unclaimed items older than claim-retention-days (0 = keep), hourly
		timers.add(scheduler.runAsyncTimer(() -> {
			int days = settings.claimRetentionDays();
			if (days <= 0) {
				return;
			}
			// Days are widened to long before multiplying; 30 days is 2,592,000,000 ms, beyond int
			// range.
			long expired = System.currentTimeMillis() - days * 86_400_000L;
			store.purgeClaims(expired).whenComplete((n, t) -> {
				if (t != null) {
					getLogger().log(Level.WARNING, "Claim purge failed", t);
				} else if (n > 0) {
					getLogger().info("Deleted " + n + " unclaimed item(s) older than "
							+ days + " days");
				}
			});
		}, 20L * 10, 20L * 60 * 60));

		// open menus refresh every refresh-ticks ticks
		timers.add(scheduler.runGlobalTimer(() -> {
			if (menus.hasOpenMenus()) {
				menus.tick();
			}
		}, settings.refreshTicks(), settings.refreshTicks()));
	}

	@EventHandler
	public void onJoin(PlayerJoinEvent event) {
		Context ctx = this.context;
		if (ctx == null) {
			return; // async startup hasn't finished
		}
		Player player = event.getPlayer();
		// The count arrives off the main thread, so the message is rescheduled onto the player's
		// thread.
		ctx.service.store().claimCount(player.getUniqueId()).thenAccept(count -> {
			if (count > 0) {
				scheduler.runForEntity(player, () -> player.sendMessage(messages.get(
						"claims.join-notice", Messages.text("count", Integer.toString(count)))), null);
			}
		});
		// newer-release notice, shown to admins only and only when there is one
		UpdateChecker u = this.updater;
		// newerVersion() is checked here and read again inside the task; the check runs on another
		// thread.
		if (u != null && u.newerVersion() != null && player.hasPermission("justauction.admin")) {
			scheduler.runForEntity(player, () -> player.sendMessage(messages.get("update.available",
					Messages.text("version", u.newerVersion()),
					Messages.text("url", String.valueOf(u.url())))), null);
		}
	}

	/** Re-reads config and messages and passes them to the context */
	public void reloadSettings() {
		reloadConfig();
		// The fields are replaced before the context, so callers of messages() see new text first.
		this.settings = Settings.load(getConfig(), getLogger());
		this.messages = Messages.load(this, settings.locale());
		Context ctx = this.context;
		if (ctx != null) {
			ctx.update(settings, messages);
		}
	}

	/** {@code null} until async startup finishes (database + economy pickup) */
	public @Nullable Context context() {
		return context;
	}

	public Messages messages() {
		return messages;
	}

	@Override
	public void onDisable() {
		shuttingDown = true;
		// Each stored Runnable cancels its timer; they are cleared so a re-enable starts fresh.
		timers.forEach(Runnable::run);
		timers.clear();
		Context ctx = this.context;
		if (ctx != null) {
			ctx.menus.closeAll();
		}
		// Cleared before the database closes, so late callbacks and joins find no context.
		context = null;
		if (database != null) {
			database.close();
		}
		getComponentLogger().info(Component.text(
				"JustAuction disabled. Goodbye!", NamedTextColor.GRAY));
	}
}
