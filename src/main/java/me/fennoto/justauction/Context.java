/*
 * Holds the services wired once at startup, together with the settings, messages and blacklist
 * that a reload replaces. The services are final. The three reloadable values sit in volatile
 * fields, so threads reading them see what update last wrote. The blacklist is always taken from
 * the settings passed in the same call.
 */
package me.fennoto.justauction;

import java.util.function.LongSupplier;
import java.util.logging.Logger;

import me.fennoto.justauction.config.Messages;
import me.fennoto.justauction.config.Settings;
import me.fennoto.justauction.economy.EconomyBridge;
import me.fennoto.justauction.gui.MenuManager;
import me.fennoto.justauction.service.AuctionService;
import me.fennoto.justauction.service.Blacklist;
import me.fennoto.justauction.service.ClaimService;

/** Everything a command, menu, or listener needs: the service, economy, claims, menus, config. */
public final class Context {

	public final JustAuctionPlugin plugin;
	public final Scheduler scheduler;
	public final AuctionService service;
	public final EconomyBridge economy;
	public final ClaimService claims;
	public final MenuManager menus;
	public final Logger log;
	/** wall-clock time source in milliseconds */
	public final LongSupplier clock = System::currentTimeMillis;

	/**
	 * Private and volatile so that update can swap them; callers read them through the getters on
	 * each use.
	 */
	private volatile Settings settings;
	private volatile Messages messages;
	private volatile Blacklist blacklist;

	public Context(JustAuctionPlugin plugin, Scheduler scheduler, AuctionService service,
			EconomyBridge economy, ClaimService claims, MenuManager menus,
			Settings settings, Messages messages) {
		this.plugin = plugin;
		this.scheduler = scheduler;
		this.service = service;
		this.economy = economy;
		this.claims = claims;
		this.menus = menus;
		this.log = plugin.getLogger();
		// Routed through update so that the first blacklist comes from the settings the same way a
		// reload's does.
		update(settings, messages);
	}

	/** replaces settings, messages and the blacklist derived from the settings on reload */
	public void update(Settings settings, Messages messages) {
		this.settings = settings;
		this.messages = messages;
		this.blacklist = settings.blacklist();
	}

	public Settings settings() {
		return settings;
	}

	public Messages messages() {
		return messages;
	}

	public Blacklist blacklist() {
		return blacklist;
	}
}
