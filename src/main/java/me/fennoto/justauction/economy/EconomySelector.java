package me.fennoto.justauction.economy;

import java.util.logging.Logger;

import org.jspecify.annotations.Nullable;

/**
 * Selects the {@link EconomyBridge} for the installed economy plugin: Vault v1
 * or VaultUnlocked v2, depending on the configured backend and on which service
 * is registered.
 */
public final class EconomySelector {

    private EconomySelector() {}

    /** The chosen backend plus, for the console announcement, what it is. */
    public record Selected(EconomyBridge bridge, String providerName, String api) {}

    /**
     * Picks the bridge. Returns {@code null} when nothing usable is present.
     *
     * @param backend one of {@code auto}, {@code vault}, {@code vault2}
     */
    public static @Nullable Selected select(String backend, String pluginName, Logger log) {
        // "auto" and "vault" want v1; "auto" and "vault2" want v2, so auto may fall through from
        // v1 to v2.
        boolean wantV1 = !backend.equals("vault2");
        boolean wantV2 = backend.equals("vault2") || backend.equals("auto");

        // An unknown value warns and behaves as auto, with both backends wanted.
        if (!backend.equals("auto") && !backend.equals("vault") && !backend.equals("vault2")) {
            log.warning("economy.backend '" + backend + "' is not valid (auto, vault, vault2); using auto");
            wantV1 = true;
            wantV2 = true;
        }

        // Vault v1 is tried first; v2 only when v1 is unwanted or absent.
        if (wantV1) {
            var v1 = VaultEconomyBridge.provider();
            if (v1 != null) {
                return new Selected(new VaultEconomyBridge(), v1.getName(), "Vault");
            }
        }

        // The class check comes first so that a server without the v2 API never loads
        // VaultUnlockedBridge, whose imports would otherwise fail to link.
        if (wantV2 && v2Available()) {
            var v2 = VaultUnlockedBridge.provider();
            if (v2 != null) {
                return new Selected(new VaultUnlockedBridge(pluginName), v2.getName(), "VaultUnlocked v2");
            }
        }

        // No registered provider for either wanted API; the caller must handle the null.
        return null;
    }

    /**
     * Whether the VaultUnlocked v2 classes are loadable at all, checked without
     * initialising them so {@code VaultUnlockedBridge} is only touched when they are.
     */
    private static boolean v2Available() {
        try {
            // Passing false loads the class without running its static initialisers.
            Class.forName("net.milkbowl.vault2.economy.Economy", false,
                    EconomySelector.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
