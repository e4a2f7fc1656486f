/*
 * Enumerates the app's visual states, each carrying three Android resource ids for its label, its
 * description and its color, and maps a stored name back to a state.
 */
package de.ralsafen.wxstar.model;

import de.ralsafen.wxstar.R;

/**
 * Overall visual state of the app, with its label, description and color.
 */
public enum ConnectionState {
    DISABLED(R.string.state_disabled, R.string.desc_disabled, R.color.cockpit_grey),
    DORMANT(R.string.state_dormant, R.string.desc_dormant, R.color.cockpit_grey),
    MONITORING(R.string.state_monitoring, R.string.desc_monitoring, R.color.cockpit_green),
    GAP(R.string.state_gap, R.string.desc_gap, R.color.cockpit_amber),
    /**
     * FALLBACK reuses MONITORING's green, and DISABLED and DORMANT share grey, so color alone does
     * not tell those states apart.
     */
    FALLBACK(R.string.state_fallback, R.string.desc_fallback, R.color.cockpit_green);

    public final int labelRes;
    public final int descriptionRes;
    public final int colorRes;

    ConnectionState(int labelRes, int descriptionRes, int colorRes) {
        this.labelRes = labelRes;
        this.descriptionRes = descriptionRes;
        this.colorRes = colorRes;
    }

    /**
     * Matches the exact, case-sensitive constant name; null or any unknown name, such as
     * "monitoring" in lower case, falls back to DORMANT instead of throwing as valueOf would.
     */
    public static ConnectionState fromName(String name) {
        if (name != null) {
            for (ConnectionState state : values()) {
                if (state.name().equals(name)) {
                    return state;
                }
            }
        }
        return DORMANT;
    }
}
