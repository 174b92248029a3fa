package com.belrazo.isdk.impl;

import static com.belrazo.isdk.impl.MxBinderSdkImpl.compute;
import static com.belrazo.isdk.impl.MxBinderSdkImpl.handle;

import com.belrazo.isdk.impl.MxBinderSdkImpl.ItemHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the {@link MxBinderSdkImpl} stand-in (the maker's native core and its server): accounts
 * and the signed-in user: sign-in, registration, e-mail verification, the password rule, the
 * profile (UPDATE_ME...), signature and initials, capabilities, orgs and the personal room.
 * The server's settings (password rule, default capabilities) live on the "#server" object; a
 * test may change them with {@link MxBinderSdkImpl#seed}. The mails the server sends (codes,
 * public links) are items of its "mails" list (RETRIEVE_LIST on "#server").
 */
final class AccountArea {

    static final String SERVER = "#server";

    private AccountArea() {
    }

    /** The server's settings object, made with its defaults on first use. */
    static CoreStore.Node server(CoreStore store) {
        CoreStore.Node s = store.object(SERVER);
        if (s == null) {
            s = store.createObject(SERVER, "server");
            try {
                s.props.put("password_rule", new JSONObject().put("min_length", 8)
                        .put("require_letter", true).put("require_digit", true));
                s.props.put("user_cap", new JSONObject().put("user_boards_max", 1000)
                        .put("board_users_max", 200).put("board_pages_max", 500)
                        .put("session_users_max", 100).put("meet_duration_max", 86400)
                        .put("allow_meet_voip", true).put("allow_meet_telephony", false)
                        .put("allow_meet_recording", true).put("user_cloud_max", 10L << 30)
                        .put("client_max_body_size", 100L << 20));
            } catch (JSONException ignored) {
            }
        }
        return s;
    }

    static CoreStore.Node newUser(CoreStore store, Map<String, Object> props) {
        String id = store.newId("U");
        CoreStore.Node user = store.createObject(id, "user");
        user.props.put("user_id", id);
        user.props.put("created_time", store.now());
        if (props != null) {
            user.props.putAll(props);
        }
        return user;
    }

    /** The user with this e-mail, made as an unregistered user when missing (invitations). */
    static CoreStore.Node userByEmail(CoreStore store, String email) {
        CoreStore.Node user = store.findObject("user", "email", email);
        if (user == null) {
            user = newUser(store, null);
            user.props.put("email", email);
        }
        return user;
    }

    private static JSONObject signIn(CoreCall c, CoreStore.Node user) {
        String token = user.str("current_user_token");
        if (token == null) {
            token = UUID.randomUUID().toString();
            user.props.put("current_user_token", token);
        }
        user.props.put("accessed_time", c.store.now());
        c.session.signIn(user.id);
        return c.ok("user_id", user.id, "token", token);
    }

    /** The password against the server's rule; null when it passes, else why not. */
    static String checkPassword(CoreStore store, String password) {
        JSONObject rule = (JSONObject) server(store).props.get("password_rule");
        if (password == null || password.length() < rule.optInt("min_length")) {
            return "password too short";
        }
        if (rule.optBoolean("require_letter") && !password.matches(".*[A-Za-z].*")) {
            return "password needs a letter";
        }
        if (rule.optBoolean("require_digit") && !password.matches(".*[0-9].*")) {
            return "password needs a digit";
        }
        return null;
    }

    /** The caller's user object, or null when signed out or the request names another object. */
    static CoreStore.Node me(CoreCall c) {
        String id = c.userId();
        if (id == null || (c.objectId != null && !c.objectId.equals(id))) {
            return null;
        }
        return c.store.object(id);
    }

    /** Writes a resource given as content to a file and returns its path. */
    static String saveContent(CoreCall c, String name, String content) {
        File file = new File(c.session.getResourceTempFolder(), name + "-" + UUID.randomUUID() + ".txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
        return file.getAbsolutePath();
    }

    /** Sets the user's properties and tells its subscribers (USER_LOCAL_UPDATED). */
    static JSONObject updateMe(CoreCall c, CoreStore.Node user, Map<String, Object> props, String... clear) {
        user.props.putAll(props);
        for (String key : clear) {
            user.props.remove(key);
        }
        user.props.put("updated_time", c.store.now());
        c.store.event(user.id, "USER_LOCAL_UPDATED", null);
        return c.ok("id", user.id);
    }

    private static final JSONObject unauthorized(CoreCall c) {
        return c.error(401, "not signed in");
    }

    /** A handler for a signed-in caller's request: h gets the caller's user; 401 when signed out. */
    static MxBinderSdkImpl.Handler signedIn(final ItemHandler h) {
        return new MxBinderSdkImpl.Handler() {
            @Override
            public JSONObject handle(CoreCall c) throws JSONException {
                CoreStore.Node me = c.user();
                return me == null ? unauthorized(c) : h.handle(c, me);
            }
        };
    }

    /** A handler for a request on the caller's own user (see me): 401 when there is none. */
    private abstract static class OnMe implements MxBinderSdkImpl.Handler {
        @Override
        public final JSONObject handle(CoreCall c) {
            CoreStore.Node user = me(c);
            return user == null ? unauthorized(c) : onMe(c, user);
        }

        abstract JSONObject onMe(CoreCall c, CoreStore.Node user);
    }

    static void install() {
        handle("LOGIN", new MxBinderSdkImpl.Handler() {
            @Override
            public JSONObject handle(CoreCall c) {
                CoreStore store = c.store;
                String type = c.str("type");
                CoreStore.Node user = null;
                if ("email".equals(type)) {
                    user = store.findObject("user", "email", c.str("email"));
                    if (user == null || user.str("#password") == null) {
                        return c.error(404, "no account for this e-mail");
                    }
                    if (!user.str("#password").equals(c.str("password"))) {
                        return c.error(401, "wrong password");
                    }
                } else if ("token".equals(type)) {
                    user = store.findObject("user", "current_user_token", c.str("token"));
                } else if ("user_id".equals(type)) {
                    CoreStore.Node u = store.object(c.str("user_id"));
                    if (u != null && c.str("token") != null && c.str("token").equals(u.str("current_user_token"))) {
                        user = u;
                    }
                } else if ("facebook".equals(type) || "google_v3".equals(type)) {
                    // The provider vouches for its token: the account it names is made on first use.
                    String key = "#" + type;
                    if (c.str("token") == null) {
                        return c.error(400, "no token");
                    }
                    user = store.findObject("user", key, c.str("token"));
                    if (user == null) {
                        user = newUser(store, null);
                        user.props.put(key, c.str("token"));
                    }
                } else if ("client".equals(type)) {
                    CoreStore.Node org = store.findObject("org", "#client_id", c.str("client_id"));
                    if (org == null || !String.valueOf(c.str("secret")).equals(org.str("#secret"))
                            || (c.str("org_id") != null && !c.str("org_id").equals(org.id))) {
                        return c.error(401, "unknown client");
                    }
                    if (c.str("unique_id") == null) {
                        return c.error(400, "no unique id");
                    }
                    for (CoreStore.Node u : store.objects("user")) {
                        if (org.id.equals(u.str("group_id")) && c.str("unique_id").equals(u.str("unique_id"))) {
                            user = u;
                        }
                    }
                    if (user == null) {
                        user = newUser(store, null);
                        user.props.put("unique_id", c.str("unique_id"));
                        OrgArea.join(store, org, user);
                    }
                } else {
                    return c.error(400, "unknown login type " + type);
                }
                if (user == null) {
                    return c.error(401, "invalid credentials");
                }
                return signIn(c, user);
            }
        });
        MxBinderSdkImpl.Handler logout = new MxBinderSdkImpl.Handler() {
            @Override
            public JSONObject handle(CoreCall c) {
                c.session.signIn(null);
                return c.ok();
            }
        };
        handle("LOGOUT", logout);
        handle("LOGOUT_WITH_NOFITICATION", logout);
        handle("REGISTER", new MxBinderSdkImpl.Handler() {
            @Override
            public JSONObject handle(CoreCall c) {
                String email = c.str("email");
                if (email == null || !email.contains("@")) {
                    return c.error(400, "invalid e-mail");
                }
                CoreStore.Node user = c.store.findObject("user", "email", email);
                if (user != null && user.str("#password") != null) {
                    return c.error(409, "e-mail already registered");
                }
                String code = c.str("verification_code");
                if (code != null && !code.equals(server(c.store).str("#code:" + email.toLowerCase()))) {
                    return c.error(400, "wrong verification code");
                }
                String why = checkPassword(c.store, c.str("passcode"));
                if (why != null) {
                    return c.error(400, why);
                }
                if (user == null) {
                    // An invited e-mail already has a user; registering completes it.
                    user = newUser(c.store, null);
                    user.props.put("email", email);
                }
                user.props.putAll(c.dataMap("passcode", "verification_code"));
                user.props.put("#password", c.str("passcode"));
                user.props.put("is_email_verified", code != null);
                user.props.put("is_belrazo_user", true);
                return c.ok("user_id", user.id);
            }
        });
        MxBinderSdkImpl.Handler sendCode = new MxBinderSdkImpl.Handler() {
            @Override
            public JSONObject handle(CoreCall c) {
                String email = c.str("email");
                if (email == null) {
                    CoreStore.Node user = me(c);
                    email = user == null ? null : user.str("email");
                }
                if (email == null) {
                    return c.error(400, "no e-mail");
                }
                // The code is e-mailed (the server's "mails" list keeps what it sends) and kept
                // to be checked.
                String code = String.format("%06d", (int) (Math.random() * 1000000));
                server(c.store).props.put("#code:" + email.toLowerCase(), code);
                Map<String, Object> mail = new java.util.HashMap<String, Object>();
                mail.put("to", email);
                mail.put("verification_code", code);
                c.store.addItem(SERVER, "mails", null, mail);
                return c.ok();
            }
        };
        handle("VERIFY_EMAIL", sendCode);
        handle("RESEND_VERIFY_EMAIL", sendCode);
        handle("VERIFY_EMAIL_CODE", new MxBinderSdkImpl.Handler() {
            @Override
            public JSONObject handle(CoreCall c) {
                String email = c.str("email");
                String code = email == null ? null : server(c.store).str("#code:" + email.toLowerCase());
                if (code == null || !code.equals(c.str("verification_code"))) {
                    return c.error(400, "wrong verification code");
                }
                CoreStore.Node user = c.store.findObject("user", "email", email);
                if (user != null) {
                    user.props.put("is_email_verified", true);
                    Map<String, Object> ev = new java.util.HashMap<String, Object>();
                    ev.put("is_verified", true);
                    c.store.event(user.id, "EMAIL_VERIFY_CHANGED", ev);
                }
                return c.ok();
            }
        });
        handle("GET_PASSWORD_RULE", new MxBinderSdkImpl.Handler() {
            @Override
            public JSONObject handle(CoreCall c) {
                return c.ok("rule", server(c.store).props.get("password_rule"));
            }
        });
        handle("CHANGE_PASSWORD", new OnMe() {
            @Override
            JSONObject onMe(CoreCall c, CoreStore.Node user) {
                if (!String.valueOf(c.str("old_password")).equals(user.str("#password"))) {
                    return c.error(401, "wrong password");
                }
                String why = checkPassword(c.store, c.str("new_password"));
                if (why != null) {
                    return c.error(400, why);
                }
                user.props.put("#password", c.str("new_password"));
                return c.ok();
            }
        });

        // ---- the user subscription and profile ----
        handle("SUBSCRIBE_USER", new OnMe() {
            @Override
            JSONObject onMe(CoreCall c, CoreStore.Node user) {
                c.follow(user.id, CoreStore.EVENTS);
                return c.ok("id", user.id);
            }
        });
        handle("UPDATE_ME", new OnMe() {
            @Override
            JSONObject onMe(CoreCall c, CoreStore.Node user) {
                return updateMe(c, user, c.dataMap());
            }
        });
        handle("UPDATE_ME_EMAIL", new OnMe() {
            @Override
            JSONObject onMe(CoreCall c, CoreStore.Node user) {
                String email = c.str("email");
                if (email == null || !email.contains("@")) {
                    return c.error(400, "invalid e-mail");
                }
                CoreStore.Node other = c.store.findObject("user", "email", email);
                if (other != null && other != user) {
                    return c.error(409, "e-mail already in use");
                }
                user.props.put("is_email_verified", false);
                return updateMe(c, user, c.dataMap());
            }
        });
        handle("UPDATE_ME_UPDATE_THUMBNAIL", new OnMe() {
            @Override
            JSONObject onMe(CoreCall c, CoreStore.Node user) {
                if (c.str("thumbnail_path") == null) {
                    return c.error(400, "no picture");
                }
                Map<String, Object> p = new java.util.HashMap<String, Object>();
                p.put("picture", c.str("thumbnail_path"));
                p.put("picture2x", c.str("thumbnail2x_path") != null ? c.str("thumbnail2x_path") : c.str("thumbnail_path"));
                p.put("picture4x", c.str("thumbnail4x_path") != null ? c.str("thumbnail4x_path") : c.str("thumbnail_path"));
                p.put("picture_sequence", CoreStore.toLong(user.props.get("picture_sequence")) + 1);
                p.put("picture2x_sequence", CoreStore.toLong(user.props.get("picture2x_sequence")) + 1);
                return updateMe(c, user, p);
            }
        });
        handle("UPDATE_ME_CLEAR_THUMBNAIL", new OnMe() {
            @Override
            JSONObject onMe(CoreCall c, CoreStore.Node user) {
                return updateMe(c, user, c.dataMap(), "picture", "picture2x", "picture4x");
            }
        });
        handle("UPDATE_ME_UPDATE_SIGNATURE", new OnMe() {
            @Override
            JSONObject onMe(CoreCall c, CoreStore.Node user) {
                if (c.str("signature") == null) {
                    return c.error(400, "no signature");
                }
                Map<String, Object> p = c.dataMap();
                p.put("has_signature", true);
                return updateMe(c, user, p);
            }
        });
        handle("UPDATE_ME_CLEAR_SIGNATURE", new OnMe() {
            @Override
            JSONObject onMe(CoreCall c, CoreStore.Node user) {
                user.props.put("has_signature", false);
                return updateMe(c, user, c.dataMap(), "signature");
            }
        });
        handle("UPDATE_ME_UPDATE_INITIALS", new OnMe() {
            @Override
            JSONObject onMe(CoreCall c, CoreStore.Node user) {
                Map<String, Object> p = c.dataMap();
                if (c.has("initials")) {
                    p.put("has_initials", true);
                }
                if (c.has("initials_text")) {
                    p.put("has_initials_text", true);
                }
                return updateMe(c, user, p);
            }
        });
        handle("UPDATE_ME_CLEAR_INITIALS", new OnMe() {
            @Override
            JSONObject onMe(CoreCall c, CoreStore.Node user) {
                user.props.put("has_initials", false);
                user.props.put("has_initials_text", false);
                return updateMe(c, user, c.dataMap(), "initials", "initials_text");
            }
        });
        // The signature drawn in the app: its content is kept as a file, handed back by path.
        MxBinderSdkImpl.Handler saveSignature = new OnMe() {
            @Override
            JSONObject onMe(CoreCall c, CoreStore.Node user) {
                if (c.str("content") == null) {
                    return c.error(400, "no content");
                }
                if ("USER_UPDATE_SIGNATURE".equals(c.type) && !user.bool("has_signature")) {
                    return c.error(404, "no signature");
                }
                Map<String, Object> p = new java.util.HashMap<String, Object>();
                p.put("signature", saveContent(c, "signature", c.str("content")));
                p.put("has_signature", true);
                return updateMe(c, user, p);
            }
        };
        handle("USER_CREATE_SIGNATURE", saveSignature);
        handle("USER_UPDATE_SIGNATURE", saveSignature);
        handle("USER_DELETE_SINGATURE", new OnMe() {
            @Override
            JSONObject onMe(CoreCall c, CoreStore.Node user) {
                if (!user.bool("has_signature")) {
                    return c.error(404, "no signature");
                }
                user.props.put("has_signature", false);
                return updateMe(c, user, c.dataMap(), "signature");
            }
        });
        handle("USER_SEND_FEEDBACK", new OnMe() {
            @Override
            JSONObject onMe(CoreCall c, CoreStore.Node user) {
                // Feedback reaches the server's own list, where support reads it.
                Map<String, Object> p = c.dataMap();
                p.put("user_id", user.id);
                CoreStore.Node item = c.store.addItem(server(c.store).id, "feedbacks", null, p);
                return c.ok("id", item.id);
            }
        });
        handle("USER_SEND_ABOUT_BUSINESS_PRO_EMAIL", new OnMe() {
            @Override
            JSONObject onMe(CoreCall c, CoreStore.Node user) {
                return c.ok();
            }
        });
        handle("RETRIEVE_PROPERTY", new MxBinderSdkImpl.Handler() {
            @Override
            public JSONObject handle(CoreCall c) throws JSONException {
                List<String> names = c.strings("properties");
                JSONObject props = new JSONObject();
                for (String name : names) {
                    String v = c.session.getPropertyStringValue(c.objectId, c.itemId, name);
                    if (v == null) {
                        return c.error(404, "no " + name);
                    }
                    props.put(name, v);
                }
                long total = 0;
                for (Iterator<String> it = props.keys(); it.hasNext(); ) {
                    total += new File(props.getString(it.next())).length();
                }
                c.progress(new JSONObject().put("bytes", total).put("total_bytes", total));
                return c.ok("properties", props);
            }
        });

        // ---- capabilities ----
        handle("GET_USER_CAP", new OnMe() {
            @Override
            JSONObject onMe(CoreCall c, CoreStore.Node user) {
                return c.ok("user_cap", capOf(c.store, user));
            }
        });
        handle("GET_MEET_OWNER_USER_CAP", new MxBinderSdkImpl.Handler() {
            @Override
            public JSONObject handle(CoreCall c) {
                CoreStore.Node board = c.store.findObject("board", "meet_session_key", c.str("session_key"));
                CoreStore.Node owner = board == null ? null : c.store.object(board.str("owner_user_id"));
                if (owner == null) {
                    return c.error(404, "no meet with this key");
                }
                return c.ok("user_cap", capOf(c.store, owner));
            }
        });

        // Computed for each caller: its org's name and tags, and is_myself on its own user.
        compute("org_name", new MxBinderSdkImpl.Computed() {
            @Override
            public Object value(MxBinderSdkImpl session, CoreStore.Node object, CoreStore.Node item) {
                CoreStore.Node org = item == null ? CoreStore.get().object(object.str("group_id")) : null;
                return org == null ? null : org.props.get("name");
            }
        });
        compute("org_tags", new MxBinderSdkImpl.Computed() {
            @Override
            public Object value(MxBinderSdkImpl session, CoreStore.Node object, CoreStore.Node item) {
                CoreStore.Node org = item == null ? CoreStore.get().object(object.str("group_id")) : null;
                return org == null ? null : org.props.get("tags");
            }
        });
        compute("user_id", new MxBinderSdkImpl.Computed() {
            @Override
            public Object value(MxBinderSdkImpl session, CoreStore.Node object, CoreStore.Node item) {
                return item == null && "user".equals(object.props.get("kind")) ? object.id : null;
            }
        });
        compute("is_myself", new MxBinderSdkImpl.Computed() {
            @Override
            public Object value(MxBinderSdkImpl session, CoreStore.Node object, CoreStore.Node item) {
                String uid = session.getUserId();
                if (uid == null) {
                    return null;
                }
                return item == null ? uid.equals(object.id) : uid.equals(item.str("user_id"));
            }
        });
    }

    /** A user's capabilities: the server's defaults, overridden by its org's. */
    static JSONObject capOf(CoreStore store, CoreStore.Node user) {
        JSONObject cap = new JSONObject();
        try {
            JSONObject base = (JSONObject) server(store).props.get("user_cap");
            for (Iterator<String> it = base.keys(); it.hasNext(); ) {
                String k = it.next();
                cap.put(k, base.get(k));
            }
            CoreStore.Node org = store.object(user.str("group_id"));
            Object own = org == null ? null : org.props.get("user_cap");
            if (own instanceof JSONObject) {
                for (Iterator<String> it = ((JSONObject) own).keys(); it.hasNext(); ) {
                    String k = it.next();
                    cap.put(k, ((JSONObject) own).get(k));
                }
            }
        } catch (JSONException ignored) {
        }
        return cap;
    }

    static JSONArray array(List<String> values) {
        JSONArray a = new JSONArray();
        for (String v : values) {
            a.put(v);
        }
        return a;
    }
}
