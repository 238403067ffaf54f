package cn.emagsoftware.gamebilling.api;

/**
 * Stand-in for China Mobile's game billing SDK (cn.emagsoftware.gamebilling, not rebuilt). No
 * billing service is reachable, so no billing point is ever activated.
 */
public final class GameInterface {

    private GameInterface() {
    }

    public static boolean getActivateFlag(String billingIndex) {
        return false;
    }
}
