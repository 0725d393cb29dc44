/* Stand-in for the shop server, which can't be had here: one cookie session (stand_in_session) with its
 * CSRF token, the signed-in panel account (0 = none) and free-form per-session data. */
package shopstub;

import org.json.JSONObject;

public final class Session {
    public final String id; public String csrf; public long accountId; public final JSONObject data = new JSONObject();
    Session(String id) { this.id = id; }
}
