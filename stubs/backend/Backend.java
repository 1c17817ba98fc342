/*
 * Stand-in for the app's backend API (see README, "Backend API stand-in"): registration, devices,
 * logins and sessions, profile, groups, phone and passwords, messages, invitations, pushes and the
 * operators' catalogue (merchants, promos, parameters from seed.json). The wallet side (cards,
 * payment tokens, transactions, credits) is in Wallet. All state lives in memory.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

final class Backend {

    /** An error answer: the status, Message (a code on 401 and 403, else a text) and Details. */
    static final class Fail extends RuntimeException {
        final int status;
        final String details;

        Fail(int status, String message, String details) {
            super(message);
            this.status = status;
            this.details = details;
        }

        Fail(int status, String message) {
            this(status, message, message);
        }
    }

    /** One API call: the request body in, the 200 answer out; null answers 204. */
    interface Call {
        JsonElement run(JsonObject body);
    }

    static final class User {
        int id;
        String idCrypt, token, password, activation, pin, pendingPhone, phoneCode, pushId;
        long pinExpires, changed;
        boolean active;
        /** The profile, as getprofile answers it (UserGroups aside). */
        final JsonObject p = new JsonObject();
        final Set<Integer> groups = new TreeSet<>(), preferred = new HashSet<>();
        final List<JsonObject> messages = new ArrayList<>(), invites = new ArrayList<>(),
                pushes = new ArrayList<>(), transactions = new ArrayList<>();
        final List<Wallet.Card> cards = new ArrayList<>();
        final List<Wallet.Credit> credits = new ArrayList<>();

        String email() {
            return str(p, "Email");
        }
    }

    static final class Device {
        String token, uid, client;
        User user;
        long expires;
    }

    static final class Session {
        User user;
        long expires;
    }

    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final DateTimeFormatter ISO_MS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private static final SecureRandom RANDOM = new SecureRandom();

    final JsonObject seed;
    final long started = System.currentTimeMillis();
    final List<User> users = new ArrayList<>();
    final Map<String, Device> devices = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Call> calls = new HashMap<>();
    /** Every SMS and mail the server "sent": recipient, then text. */
    final List<String[]> outbox = new ArrayList<>();
    final Wallet wallet;
    final String base;
    private int ids = 1000;

    Backend(JsonObject seed, String base) {
        this.seed = seed;
        this.base = base;
        dateSeed("promos");
        dateSeed("pushes");
        wallet = new Wallet(this);
        calls.put("api_reg_registeruser_step1", this::step1);
        calls.put("api_reg_registeruser_step2", this::step2);
        calls.put("api_reg_registeruser_step3", this::step3);
        calls.put("api_auth_check_registration_mail", this::checkMail);
        calls.put("api_reg_loginuser", this::loginUser);
        calls.put("api_reg_loginfb", this::loginFb);
        calls.put("api_reg_registerdevice", this::registerDevice);
        calls.put("api_reg_renewdevice", this::renewDevice);
        calls.put("api_auth_login", this::login);
        calls.put("api_auth_logout", this::logout);
        calls.put("api_auth_authenticate_pin", b -> obj("IsAuthentic", session(b).password.equals(str(b, "PIN"))));
        calls.put("api_auth_generate_new_account_password_change_pin", this::generatePin);
        calls.put("api_change_account_password_by_pin", this::passwordByPin);
        calls.put("api_rec_recoverpassword", this::recoverPassword);
        calls.put("api_system_validate_version", this::validateVersion);
        calls.put("api_sys_list_parameters", b -> {
            session(b);
            return list(seed.getAsJsonArray("parameters"));
        });
        calls.put("api_user_getprofile", this::getProfile);
        calls.put("api_user_editprofile", this::editProfile);
        calls.put("api_user_edit_fb_info", this::editFb);
        calls.put("api_user_deleteaccount", this::deleteAccount);
        calls.put("api_user_set_privacy_conditions", this::setPrivacy);
        calls.put("api_user_add_to_group", this::addToGroup);
        calls.put("api_user_request_phone_number", this::requestPhone);
        calls.put("api_user_confirm_phone_number", this::confirmPhone);
        calls.put("api_user_invite_friends", this::inviteFriends);
        calls.put("api_user_get_telvevia_friends", this::friends);
        calls.put("api_messages_getmessages", b -> list(session(b).messages));
        calls.put("api_messages_sendmessage", this::sendMessage);
        calls.put("api_messages_markmessageasread", this::markRead);
        calls.put("api_push_getlistpush", b -> list(session(b).pushes));
        calls.put("api_push_getpush", this::getPush);
        calls.put("api_push_setpushdetails_uolletdovesei", this::doveSei);
        calls.put("api_push_notification", this::pushNotification);
        calls.put("api_promo_list_types", b -> since(b, started, seed.getAsJsonArray("promoTypes")));
        calls.put("api_promo_list_merchant_types", b -> since(b, started, seed.getAsJsonArray("merchantTypes")));
        calls.put("api_promo_list_merchant", this::merchants);
        calls.put("api_promo_list", this::promos);
        calls.put("api_set_preferred_merchant", b -> preferred(b, true));
        calls.put("api_remove_preferred_merchant", b -> preferred(b, false));
        calls.putAll(wallet.calls());
    }

    // ---- registration, login, devices, sessions

    private JsonElement step1(JsonObject b) {
        String email = str(b, "Email"), phone = str(b, "Phone"), password = str(b, "Password"), fb = str(b, "IDFacebook");
        if (blank(str(b, "Name")) || blank(str(b, "Surname")) || blank(email) || !email.contains("@") || blank(phone))
            throw new Fail(400, "Nome, cognome, e-mail e cellulare sono obbligatori");
        if (password == null || password.length() < 6)
            throw new Fail(400, "La password deve avere almeno 6 caratteri");
        if (byEmail(email) != null) throw new Fail(403, "5", "E-mail gia' registrata");
        if (byPhone(phone, null) != null) throw new Fail(403, "6", "Cellulare gia' registrato");
        if (fb != null && byFacebook(fb) != null) throw new Fail(403, "7", "Account Facebook gia' collegato a un altro utente");
        User u = pending(b);
        send(phone, "Il tuo codice di attivazione e' " + u.activation);
        return obj("Value", u.idCrypt);
    }

    /** A new account in registration, replacing an unfinished one with the same e-mail. */
    private User pending(JsonObject b) {
        users.removeIf(x -> !x.active && str(b, "Email").trim().equalsIgnoreCase(x.email()));
        User u = new User();
        u.id = ++ids;
        u.idCrypt = token();
        u.password = str(b, "Password");
        for (String k : new String[] {"Name", "Surname", "Email", "Phone"}) u.p.addProperty(k, str(b, k).trim());
        u.p.add("IDFacebook", str(b, "IDFacebook") == null ? JsonNull.INSTANCE : b.get("IDFacebook"));
        u.p.addProperty("CAP", "");
        u.p.addProperty("BirthDate", "");
        u.p.addProperty("CityId", 0);
        u.p.addProperty("Gender", "");
        for (String k : new String[] {"BlnNewsletter", "BlnRequestPasswordPagamenti", "BlnUseEuroCredits", "AcceptPrivacy1", "AcceptPrivacy2"})
            u.p.addProperty(k, false);
        u.activation = code();
        users.add(u);
        return u;
    }

    private JsonElement step2(JsonObject b) {
        User u = registering(b);
        String convention = str(b, "ConventionCode");
        if (!blank(convention)) {
            JsonObject group = group(convention);
            if (group == null) throw new Fail(409, "Codice convenzione non valido");
            u.groups.add(group.get("ID").getAsInt());
        }
        u.p.addProperty("CityId", b.has("CityId") ? b.get("CityId").getAsInt() : 0);
        u.p.addProperty("BirthDate", birthDate(str(b, "BirthDate")));
        u.p.addProperty("Gender", blank(str(b, "Gender")) ? "" : str(b, "Gender").trim());
        if (u.token == null) u.token = token();
        return obj("Value", u.token);
    }

    private JsonElement step3(JsonObject b) {
        User u = registering(b);
        u.p.addProperty("AcceptPrivacy1", bool(b, "AcceptPrivacy1"));
        u.p.addProperty("AcceptPrivacy2", bool(b, "AcceptPrivacy2"));
        if (u.token == null) u.token = token();
        activate(u);
        return obj("Value", u.token);
    }

    /** The user in registration named by UserIDCrypt (or by the user token step 2 gave), with the SMS code checked. */
    private User registering(JsonObject b) {
        String id = str(b, "UserIDCrypt");
        User u = users.stream().filter(x -> x.idCrypt.equals(id) || id != null && id.equals(x.token)).findFirst().orElse(null);
        if (u == null) throw new Fail(401, "2", "Utente sconosciuto");
        if (u.activation == null || !u.activation.equals(str(b, "ActivationCode")))
            throw new Fail(403, "4", "Codice di attivazione non valido");
        return u;
    }

    /** Completes an account: welcome bonus, the operators' messages and pushes, credits to whoever invited it. */
    void activate(User u) {
        if (u.active) return;
        u.active = true;
        wallet.welcome(u);
        for (JsonElement m : seed.getAsJsonArray("messages")) {
            JsonObject msg = message(u, 0, 0, 3, u.id, 1, 1, str((JsonObject) m, "DesOggetto"), str((JsonObject) m, "DesCorpo"));
            msg.addProperty("BlnRead", false);
        }
        for (JsonElement e : seed.getAsJsonArray("pushes")) {
            JsonObject push = e.getAsJsonObject().deepCopy();
            push.remove("days");
            push.addProperty("PrgPushInvio", ++ids);
            push.addProperty("PrgContatto", ++ids); // the user's copy of the push: the app keeps its rows unique by it
            push.addProperty("UrlHtmlPushPromo", str(push, "UrlHtmlPushPromo").replace("{base}", base));
            push.addProperty("BlnNonProporloPiu", false);
            push.add("DataLettura", JsonNull.INSTANCE);
            push.add("DataCompletamento", JsonNull.INSTANCE);
            u.pushes.add(push);
        }
        for (User inviter : users)
            for (JsonObject invite : inviter.invites)
                if (inviter != u && invites(invite, u) && num(invite, "ValCreditiDare") == 0)
                    invite.addProperty("ValCreditiDare", wallet.inviteCredits(inviter));
    }

    private JsonElement checkMail(JsonObject b) {
        String email = str(b, "Email");
        User user = byEmail(email);
        boolean contact = user != null || users.stream().anyMatch(u -> email != null && (email.equalsIgnoreCase(u.email())
                || u.invites.stream().anyMatch(i -> email.equalsIgnoreCase(str(i, "DesEmailInvitato")))));
        JsonObject o = obj("ContactExists", contact);
        o.addProperty("UserExists", user != null);
        o.add("UserLogin", user == null ? JsonNull.INSTANCE : user.p.get("Email"));
        return o;
    }

    private JsonElement loginUser(JsonObject b) {
        User u = byEmail(str(b, "Email"));
        if (u == null) throw new Fail(401, "2", "Utente inesistente o disabilitato");
        if (!u.password.equals(str(b, "Password"))) throw new Fail(403, "3", "E-mail o password errati");
        return obj("Value", u.token);
    }

    private JsonElement loginFb(JsonObject b) {
        if (blank(str(b, "AccessTokenFacebook"))) throw new Fail(401, "10", "Accesso Facebook non valido");
        User u = byFacebook(str(b, "IDFacebook"));
        if (u == null) throw new Fail(403, "2", "Nessun utente con questo account Facebook");
        return obj("Value", u.token);
    }

    private JsonElement registerDevice(JsonObject b) {
        User u = byToken(str(b, "UserToken"));
        if (blank(str(b, "DeviceUID"))) throw new Fail(400, "DeviceUID mancante");
        devices.values().removeIf(d -> d.user == u && d.uid.equals(str(b, "DeviceUID")));
        return obj("Value", device(u, str(b, "DeviceUID")).token);
    }

    private JsonElement renewDevice(JsonObject b) {
        User u = byToken(str(b, "UserToken"));
        Device old = devices.get(str(b, "DeviceToken"));
        if (old == null || old.user != u) throw new Fail(403, "8", "Device token sconosciuto");
        devices.remove(old.token);
        return obj("Value", device(u, old.uid).token);
    }

    private Device device(User u, String uid) {
        Device d = new Device();
        d.token = token();
        d.user = u;
        d.uid = uid;
        d.client = client;
        d.expires = System.currentTimeMillis() + setting("deviceTokenDays") * 86_400_000L;
        devices.put(d.token, d);
        return d;
    }

    private JsonElement login(JsonObject b) {
        Device d = devices.get(str(b, "DeviceToken"));
        if (d == null || !users.contains(d.user)) throw new Fail(403, "8", "Device token sconosciuto");
        if (d.expires < System.currentTimeMillis()) throw new Fail(401, "9", "Device token scaduto");
        Session s = new Session();
        s.user = d.user;
        s.expires = System.currentTimeMillis() + setting("sessionMinutes") * 60_000L;
        String token = token();
        sessions.put(token, s);
        return obj("Value", token);
    }

    private JsonElement logout(JsonObject b) {
        session(b);
        sessions.remove(str(b, "SessionToken"));
        return new JsonObject();
    }

    /** The user of a live session token, or a 403 the app answers by logging in again. */
    User session(JsonObject b) {
        Session s = sessions.get(str(b, "SessionToken"));
        if (s == null || s.expires < System.currentTimeMillis() || !users.contains(s.user)) {
            sessions.remove(str(b, "SessionToken"));
            throw new Fail(403, "1", "Sessione non valida o scaduta");
        }
        return s.user;
    }

    private JsonElement validateVersion(JsonObject b) {
        String v = str(b, "CurrentVersion");
        v = v == null ? "" : v.replaceFirst("^[^0-9]*", "");
        JsonObject versions = seed.getAsJsonObject("versions");
        if (compareVersions(v, str(versions, "minimum")) < 0) throw new Fail(403, "11", "Versione non piu' supportata");
        if (compareVersions(v, str(versions, "latest")) < 0) throw new Fail(426, "12", "E' disponibile una nuova versione");
        return new JsonObject();
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    // ---- passwords and PINs

    private JsonElement generatePin(JsonObject b) {
        String email = str(b, "Email"), phone = str(b, "PhoneNumber");
        User u = byEmail(email);
        if (u == null) {
            if (!bool(b, "FacebookAccount")) return null;
            if (blank(email) || blank(phone)) throw new Fail(400, "E-mail e cellulare sono obbligatori");
            if (byPhone(phone, null) != null) throw new Fail(403, "6", "Cellulare gia' registrato");
            JsonObject reg = obj("Name", "");
            reg.addProperty("Surname", "");
            reg.addProperty("Email", email);
            reg.addProperty("Phone", phone);
            reg.addProperty("Password", token());
            u = pending(reg);
            u.token = token();
        } else if (!digits(phone).equals(digits(str(u.p, "Phone")))) {
            throw new Fail(409, "Il cellulare non corrisponde a quello registrato");
        }
        u.pin = code();
        u.pinExpires = System.currentTimeMillis() + setting("pinMinutes") * 60_000L;
        send(str(u.p, "Phone"), "Il tuo codice per impostare la password e' " + u.pin);
        return obj("Value", u.token);
    }

    private JsonElement passwordByPin(JsonObject b) {
        User u = byToken(str(b, "UserToken"));
        if (u.pin == null || !u.pin.equals(str(b, "PIN")) || u.pinExpires < System.currentTimeMillis())
            throw new Fail(403, "4", "Codice SMS non corretto");
        String password = str(b, "Password"), fb = str(b, "FacebookID");
        if (password == null || password.length() < 6) throw new Fail(403, "3", "Password non valida");
        if (fb != null) linkFacebook(u, fb);
        u.password = password;
        u.pin = null;
        activate(u);
        return new JsonObject();
    }

    private JsonElement recoverPassword(JsonObject b) {
        User u = byEmail(str(b, "Email"));
        if (u == null) throw new Fail(403, "2", "Nessun utente con questa e-mail");
        u.password = token().substring(0, 8);
        send(u.email(), "La tua nuova password e' " + u.password);
        return new JsonObject();
    }

    // ---- profile

    private JsonElement getProfile(JsonObject b) {
        User u = session(b);
        JsonObject o = u.p.deepCopy();
        JsonArray groups = new JsonArray();
        for (JsonElement g : seed.getAsJsonArray("groups"))
            if (u.groups.contains(g.getAsJsonObject().get("ID").getAsInt())) groups.add(g);
        o.add("UserGroups", groups.size() == 0 ? JsonNull.INSTANCE : groups);
        return o;
    }

    /** Applies every field the Profile object carries; null fields are left as they are. */
    private JsonElement editProfile(JsonObject b) {
        User u = session(b);
        JsonObject p = b.has("Profile") && b.get("Profile").isJsonObject() ? b.getAsJsonObject("Profile") : new JsonObject();
        for (Map.Entry<String, JsonElement> e : p.entrySet()) {
            String k = e.getKey(), v = str(p, k);
            if (v == null || k.equals("UserGroups")) continue;
            if (k.equals("Password")) {
                if (v.length() < 6) throw new Fail(400, "La password deve avere almeno 6 caratteri");
                u.password = v;
            } else if (k.equals("Email") && (!v.contains("@") || byEmail(v) != null && byEmail(v) != u)) {
                throw new Fail(409, "E-mail non valida o gia' registrata");
            } else if (k.equals("Phone") && byPhone(v, u) != null) {
                throw new Fail(409, "Cellulare gia' registrato");
            } else if (k.equals("IDFacebook")) {
                linkFacebook(u, v);
            } else if (u.p.has(k)) {
                u.p.add(k, k.equals("BirthDate") ? new com.google.gson.JsonPrimitive(birthDate(v)) : e.getValue());
            }
        }
        return new JsonObject();
    }

    private JsonElement editFb(JsonObject b) {
        User u = session(b);
        if (blank(str(b, "AccessTokenFacebook")) || blank(str(b, "IDFacebook"))) throw new Fail(400, "Dati Facebook mancanti");
        linkFacebook(u, str(b, "IDFacebook"));
        return new JsonObject();
    }

    private void linkFacebook(User u, String fb) {
        User other = byFacebook(fb);
        if (other != null && other != u) throw new Fail(403, "7", "Questo account Facebook e' gia' collegato a un altro utente");
        u.p.addProperty("IDFacebook", fb);
    }

    private JsonElement deleteAccount(JsonObject b) {
        User u = session(b);
        users.remove(u);
        sessions.values().removeIf(s -> s.user == u);
        devices.values().removeIf(d -> d.user == u);
        wallet.forget(u);
        return new JsonObject();
    }

    private JsonElement setPrivacy(JsonObject b) {
        User u = session(b);
        u.p.addProperty("AcceptPrivacy1", bool(b, "Privacy1"));
        u.p.addProperty("AcceptPrivacy2", bool(b, "Privacy2"));
        return new JsonObject();
    }

    private JsonElement addToGroup(JsonObject b) {
        User u = session(b);
        JsonObject group = group(str(b, "GroupName"));
        if (group == null) throw new Fail(406, "Nessun gruppo esiste con questo codice");
        u.groups.add(group.get("ID").getAsInt());
        return new JsonObject();
    }

    private JsonElement requestPhone(JsonObject b) {
        User u = session(b);
        String phone = str(b, "PhoneNumber");
        if (blank(phone)) throw new Fail(400, "Numero di cellulare mancante");
        if (byPhone(phone, u) != null) throw new Fail(409, "Il numero di telefono indicato risulta gia' registrato");
        u.pendingPhone = phone;
        u.phoneCode = code();
        send(phone, "Il tuo codice di conferma e' " + u.phoneCode);
        return new JsonObject();
    }

    private JsonElement confirmPhone(JsonObject b) {
        User u = session(b);
        if (u.phoneCode == null || !u.phoneCode.equals(str(b, "ActivationCode")) || !u.pendingPhone.equals(str(b, "PhoneNumber")))
            throw new Fail(400, "Codice SMS non valido");
        u.p.addProperty("Phone", u.pendingPhone);
        u.phoneCode = null;
        return new JsonObject();
    }

    // ---- invitations

    /** Invitations by mail (InviteType 1) or SMS (3), sent with InvitationText; inviting again renews the date. */
    private JsonElement inviteFriends(JsonObject b) {
        User u = session(b);
        int type = (int) num(b, "InviteType");
        String field = type == 1 ? "DesEmailInvitato" : type == 3 ? "DesTel" : null;
        JsonArray contacts = b.has("Contacts") && b.get("Contacts").isJsonArray() ? b.getAsJsonArray("Contacts") : new JsonArray();
        if (field == null || contacts.size() == 0) throw new Fail(400, "Inserire almeno un contatto");
        List<JsonObject> added = new ArrayList<>();
        for (JsonElement e : contacts) {
            String id = e.isJsonObject() ? str(e.getAsJsonObject(), "ContactID") : null;
            if (blank(id)) throw new Fail(400, "Contatto non valido");
            JsonObject invite = obj("Nome", "");
            invite.addProperty("Cognome", "");
            invite.addProperty("DesEmailInvitato", "");
            invite.addProperty("DesTel", "");
            invite.addProperty(field, id.trim());
            invite.addProperty("FacebookID", 0);
            invite.addProperty("DataInvito", LocalDateTime.now().format(ISO));
            invite.addProperty("ValCreditiDare", 0);
            if (users.stream().anyMatch(x -> x.active && invites(invite, x))) throw new Fail(400, id.trim() + " e' gia' iscritto");
            added.add(invite);
        }
        for (JsonObject invite : added) {
            u.invites.removeIf(i -> str(invite, field).equals(str(i, field)));
            u.invites.add(invite);
            send(str(invite, field), blank(str(b, "InvitationText")) ? "" : str(b, "InvitationText"));
        }
        return new JsonObject();
    }

    private JsonElement friends(JsonObject b) {
        User u = session(b);
        JsonArray a = new JsonArray();
        for (JsonObject i : u.invites) {
            JsonObject o = i.deepCopy();
            User friend = users.stream().filter(x -> x.active && invites(i, x)).findFirst().orElse(null);
            o.addProperty("BlnIsTelveviaUser", friend == null ? 0 : 1);
            if (friend != null) {
                o.addProperty("Nome", str(friend.p, "Name"));
                o.addProperty("Cognome", str(friend.p, "Surname"));
            }
            a.add(o);
        }
        return a.size() == 0 ? null : a;
    }

    private static boolean invites(JsonObject invite, User u) {
        String mail = str(invite, "DesEmailInvitato"), tel = str(invite, "DesTel");
        return !blank(mail) && mail.equalsIgnoreCase(u.email()) || !blank(tel) && digits(tel).equals(digits(str(u.p, "Phone")));
    }

    // ---- messages

    private JsonObject message(User u, int parent, int sender, int senderType, int recipient, int recipientType, int type,
                               String subject, String body) {
        JsonObject m = obj("PrgMessaggio", ++ids);
        m.addProperty("PrgParent", parent);
        m.addProperty("PrgSender", sender);
        m.addProperty("FlgSenderType", senderType);
        m.addProperty("PrgRecipient", recipient);
        m.addProperty("FlgRecipientType", recipientType);
        m.addProperty("FlgMessageType", type);
        m.addProperty("DesOggetto", subject);
        m.addProperty("DesCorpo", body);
        m.addProperty("DatCreaz", LocalDateTime.now().format(ISO_MS));
        m.addProperty("DatLastMod", LocalDateTime.now().format(ISO_MS));
        m.addProperty("PrgContattoCreaz", sender);
        m.addProperty("PrgContattoLastMod", sender);
        m.addProperty("BlnRead", true);
        u.messages.add(0, m);
        return m;
    }

    private JsonElement sendMessage(JsonObject b) {
        User u = session(b);
        int parent = b.has("MessageParentID") ? b.get("MessageParentID").getAsInt() : 0;
        if (blank(str(b, "Body"))) throw new Fail(400, "Il messaggio e' vuoto");
        if (parent != 0 && u.messages.stream().noneMatch(m -> m.get("PrgMessaggio").getAsInt() == parent))
            throw new Fail(404, "Messaggio non trovato");
        JsonObject m = message(u, parent, u.id, (int) num(b, "SenderType"), (int) num(b, "RecipientID"),
                (int) num(b, "RecipientType"), (int) num(b, "MessageType"), str(b, "Subject"), str(b, "Body"));
        return obj("Value", m.get("PrgMessaggio").getAsInt());
    }

    private JsonElement markRead(JsonObject b) {
        User u = session(b);
        JsonObject m = u.messages.stream().filter(x -> x.get("PrgMessaggio").getAsInt() == num(b, "MessageID"))
                .findFirst().orElseThrow(() -> new Fail(404, "Messaggio non trovato"));
        m.addProperty("BlnRead", true);
        m.addProperty("DatLastMod", LocalDateTime.now().format(ISO_MS));
        return new JsonObject();
    }

    // ---- pushes

    JsonObject push(User u, JsonObject b) {
        return u.pushes.stream().filter(p -> p.get("PrgPush").getAsInt() == num(b, "PrgPush")
                && (!b.has("PrgPushInvio") || p.get("PrgPushInvio").getAsInt() == num(b, "PrgPushInvio"))).findFirst().orElse(null);
    }

    private JsonElement getPush(JsonObject b) {
        JsonObject push = push(session(b), b);
        if (push == null) return null;
        if (push.get("DataLettura").isJsonNull()) push.addProperty("DataLettura", LocalDateTime.now().format(ISO));
        JsonObject o = new JsonObject();
        for (String k : new String[] {"PrgPushPromo", "DesPushPromo", "UrlHtmlPushPromo"}) o.add(k, push.get(k));
        return o;
    }

    /** The answer to a "dove sei" push: the places are kept and the push's gift credits given once. */
    private JsonElement doveSei(JsonObject b) {
        User u = session(b);
        JsonObject push = push(u, b);
        if (push == null) throw new Fail(404, "Push non trovata");
        JsonObject answer = new JsonObject();
        for (String k : new String[] {"Lat_Pranzo", "Lon_Pranzo", "Lat_Cena", "Lon_Cena", "Lan_Shopping", "Lon_Shopping"})
            answer.add(k, b.has(k) ? b.get(k) : JsonNull.INSTANCE);
        push.add("Answer", answer);
        push.addProperty("BlnNonProporloPiu", bool(b, "BInNonProporloPiu"));
        if (push.get("DataCompletamento").isJsonNull()) {
            push.addProperty("DataCompletamento", LocalDateTime.now().format(ISO));
            wallet.pushGift(u, push);
        }
        return new JsonObject();
    }

    private JsonElement pushNotification(JsonObject b) {
        User u = session(b);
        if (blank(str(b, "PushNotificationID"))) throw new Fail(400, "PushNotificationID mancante");
        u.pushId = str(b, "PushNotificationID");
        return new JsonObject();
    }

    // ---- the operators' catalogue

    private JsonElement merchants(JsonObject b) {
        User u = session(b);
        JsonArray a = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("merchants")) {
            JsonObject m = e.getAsJsonObject().deepCopy();
            m.addProperty("BlnPreferred", u.preferred.contains(m.get("PrgAzienda").getAsInt()));
            a.add(m);
        }
        return since(b, Math.max(started, u.changed), a);
    }

    private JsonElement promos(JsonObject b) {
        User u = session(b);
        JsonArray a = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("promos")) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            p.remove("days");
            p.addProperty("ValSpesaEffettuata", wallet.spentSince(u, p));
            a.add(p);
        }
        return since(b, Math.max(started, u.changed), a);
    }

    private JsonElement preferred(JsonObject b, boolean add) {
        User u = session(b);
        int id = (int) num(b, "PrgAzienda");
        if (merchant(id) == null) throw new Fail(404, "Negozio non trovato");
        if (add ? u.preferred.add(id) : u.preferred.remove(id)) u.changed = System.currentTimeMillis();
        return new JsonArray();
    }

    JsonObject merchant(int id) {
        for (JsonElement e : seed.getAsJsonArray("merchants"))
            if (e.getAsJsonObject().get("PrgAzienda").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    private JsonObject group(String name) {
        for (JsonElement e : seed.getAsJsonArray("groups"))
            if (str(e.getAsJsonObject(), "Name").equalsIgnoreCase(name == null ? "" : name.trim())) return e.getAsJsonObject();
        return null;
    }

    /** Gives the seed's promos and pushes their dates (from today, for "days" days) and the fields they leave out. */
    private void dateSeed(String key) {
        LocalDate today = LocalDate.now();
        for (JsonElement e : seed.getAsJsonArray(key)) {
            JsonObject o = e.getAsJsonObject();
            String from = today.atStartOfDay().format(ISO), to = today.plusDays((long) num(o, "days")).atTime(23, 59, 59).format(ISO);
            if (key.equals("pushes")) {
                o.addProperty("DataInizio", from);
                o.addProperty("DataFine", to);
                continue;
            }
            o.addProperty("DatDataDa", from);
            o.addProperty("DatDataA", to);
            o.addProperty("FlgUpdateType", "I");
            for (String k : new String[] {"BlnMonday", "BlnTuesday", "BlnWednesday", "BlnThursday", "BlnFriday", "BlnSaturday", "BlnSunday", "BlnLista"})
                if (!o.has(k)) o.addProperty(k, true);
            if (!o.has("BlnOneOnlyADay")) o.addProperty("BlnOneOnlyADay", false);
            if (!o.has("SlotOrarioDa")) o.addProperty("SlotOrarioDa", "00:00:00");
            if (!o.has("SlotOrarioA")) o.addProperty("SlotOrarioA", "23:59:59");
            for (String k : new String[] {"DesDescrizioneInclusi", "DesSlotOrario", "DesCondizioniUollet1", "DesCondizioniUollet2",
                    "DesCondizioniUollet3", "DesCondizioniUollet4"})
                if (!o.has(k)) o.addProperty(k, "");
            if (!o.has("DesValiditaCondizioni")) o.addProperty("DesValiditaCondizioni", "Valida fino al " + to.substring(0, 10));
            if (!o.has("DesValCreditsCondizioni")) o.addProperty("DesValCreditsCondizioni", str(o, "DesTitoloPromozione"));
        }
    }

    // ---- helpers

    /** An array answer, or 204 when it is empty. */
    @SuppressWarnings("unchecked")
    static JsonElement list(Object items) {
        JsonArray a = new JsonArray();
        if (items instanceof JsonArray) a.addAll((JsonArray) items);
        else for (JsonObject o : (List<JsonObject>) items) a.add(o);
        return a.size() == 0 ? null : a;
    }

    /** 204 when the caller's LastUpdateDate is after the last change, else the whole list. */
    private JsonElement since(JsonObject b, long changed, JsonArray all) {
        session(b);
        try {
            LocalDateTime last = LocalDateTime.parse(str(b, "LastUpdateDate"), ISO);
            LocalDateTime change = new java.sql.Timestamp(changed).toLocalDateTime().withNano(0);
            if (last.isAfter(change)) return null;
        } catch (RuntimeException e) {
            // no usable date: the whole list
        }
        return all;
    }

    long setting(String name) {
        return seed.getAsJsonObject("settings").get(name).getAsLong();
    }

    private User byToken(String token) {
        return users.stream().filter(u -> token != null && token.equals(u.token)).findFirst()
                .orElseThrow(() -> new Fail(401, "2", "Utente inesistente o disabilitato"));
    }

    private User byEmail(String email) {
        return users.stream().filter(u -> u.active && email != null && email.trim().equalsIgnoreCase(u.email())).findFirst().orElse(null);
    }

    private User byPhone(String phone, User except) {
        return users.stream().filter(u -> u.active && u != except && !digits(phone).isEmpty()
                && digits(phone).equals(digits(str(u.p, "Phone")))).findFirst().orElse(null);
    }

    private User byFacebook(String fb) {
        return users.stream().filter(u -> u.active && fb != null && fb.equals(str(u.p, "IDFacebook"))).findFirst().orElse(null);
    }

    /** Prints an SMS or mail as it would go out, and keeps it in the outbox. */
    void send(String to, String text) {
        System.out.println("[message to " + to + "] " + text);
        outbox.add(new String[] {to, text});
    }

    /** The X-Telvevia header of the call being answered. */
    String client;

    static String birthDate(String s) {
        return s != null && s.trim().matches("\\d{4}-\\d{2}-\\d{2}.*") ? s.trim().substring(0, 10) + "T00:00:00" : "";
    }

    static String token() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 16; i++) s.append(String.format("%02x", RANDOM.nextInt(256)));
        return s.toString();
    }

    static String code() {
        return String.format("%06d", RANDOM.nextInt(1_000_000));
    }

    static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof Number) o.addProperty(key, (Number) value);
        else if (value instanceof Boolean) o.addProperty(key, (Boolean) value);
        else o.addProperty(key, (String) value);
        return o;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static double num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        try {
            return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
        } catch (RuntimeException x) {
            throw new Fail(400, key + " non valido");
        }
    }

    /** true, or 1, or "true". */
    static boolean bool(JsonObject o, String key) {
        String s = str(o, key);
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    static String digits(String s) {
        String d = s == null ? "" : s.replaceAll("\\D", "");
        return d.startsWith("39") && d.length() > 10 ? d.substring(2) : d;
    }
}
