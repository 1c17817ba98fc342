/*
 * Stand-in for the app's backend API, wallet side (see README, "Backend API stand-in"): credit
 * cards, payment tokens, the till's redemption of a token into a transaction, the credits that
 * promos, pushes, invitations and the welcome bonus give, and the balance summed from them.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static backend.Backend.Fail;
import static backend.Backend.ISO;
import static backend.Backend.blank;
import static backend.Backend.num;
import static backend.Backend.obj;
import static backend.Backend.str;

final class Wallet {

    static final class Card {
        int prg, month, year;
        String holder, network, last4, hash, data;
        boolean isDefault;
    }

    static final class Credit {
        int promo, push;
        double amount;
        LocalDate expires;
        String given, merchants, kind;
        boolean immediate;
    }

    private static final class PayToken {
        Backend.User user;
        String type;
        boolean accumulo, used;
        long expires;
    }

    private static final String[] DAYS = {"BlnMonday", "BlnTuesday", "BlnWednesday", "BlnThursday", "BlnFriday", "BlnSaturday", "BlnSunday"};

    private final Backend backend;
    private final Map<String, PayToken> tokens = new HashMap<>();
    /** Per promo, the users it has given credits to, and "promo/user/day" for once-a-day promos. */
    private final Map<Integer, Set<Integer>> promoUsers = new HashMap<>();
    private final Set<String> promoDays = new HashSet<>();
    private int ids = 0, cardIds = 0;

    Wallet(Backend backend) {
        this.backend = backend;
    }

    Map<String, Backend.Call> calls() {
        Map<String, Backend.Call> c = new HashMap<>();
        c.put("api_cc_add", this::addCard);
        c.put("api_cc_list", this::listCards);
        c.put("api_cc_default", b -> {
            Backend.User u = backend.session(b);
            Card card = card(u, (int) num(b, "PrgCard"));
            u.cards.forEach(x -> x.isDefault = x == card);
            return new JsonObject();
        });
        c.put("api_cc_remove", b -> {
            Backend.User u = backend.session(b);
            Card card = card(u, (int) num(b, "PrgCard"));
            u.cards.remove(card);
            if (card.isDefault && !u.cards.isEmpty()) u.cards.get(0).isDefault = true;
            return new JsonObject();
        });
        c.put("api_cc_active", this::activeCard);
        c.put("api_pay_generatepaymenttoken", this::paymentToken);
        c.put("api_user_creditbalance", this::balance);
        c.put("api_user_telvevia_account_transaction", b -> {
            JsonArray a = new JsonArray();
            for (JsonObject tx : backend.session(b).transactions) {
                JsonObject o = new JsonObject();
                for (String k : new String[] {"PrgTransazione", "DesRagSoc", "PrgContatto", "DatDataTransazione", "Crediti", "SpesaTot"})
                    o.add(k, tx.get(k));
                a.add(o);
            }
            return Backend.list(a);
        });
        c.put("api_user_telvevia_account_transaction_detail", b -> {
            JsonObject tx = transaction(backend.session(b), (int) num(b, "TransactionDetailID"));
            return tx;
        });
        c.put("api_user_get_telvevia_notification_end_transaction", b -> {
            Backend.User u = backend.session(b);
            JsonObject last = u.transactions.stream().filter(tx -> !tx.has("Notified")).findFirst().orElse(null);
            u.transactions.forEach(tx -> tx.addProperty("Notified", true));
            return last == null ? null : obj("PrgTransazione", last.get("PrgTransazione").getAsInt());
        });
        c.put("api_user_set_transaction_feedback", b -> mark(b, "BlnPrimaVisitaMerchant"));
        c.put("api_user_set_transaction_vote", b -> mark(b, "VoteValue"));
        return c;
    }

    // ---- cards

    private JsonElement addCard(JsonObject b) {
        Backend.User u = backend.session(b);
        Card card = new Card();
        String number = checkCard(b, card);
        if (u.cards.stream().anyMatch(x -> x.hash.equals(card.hash))) throw new Fail(409, "Carta gia' registrata");
        if (blank(str(b, "HolderName")) || blank(str(b, "Network"))) throw new Fail(400, "Intestatario e circuito sono obbligatori");
        card.prg = ++cardIds;
        card.holder = str(b, "HolderName").trim();
        card.network = str(b, "Network").trim();
        card.last4 = number.substring(number.length() - 4);
        card.isDefault = u.cards.isEmpty();
        u.cards.add(card);
        JsonObject o = new JsonObject();
        o.add("PublicKey", obj("PrgCard", card.prg));
        return o;
    }

    /** Checks number (Luhn), CVV and expiry of the card in the body and fills hash, month and year; gives the number. */
    private static String checkCard(JsonObject b, Card card) {
        String number = str(b, "Number") == null ? "" : str(b, "Number").replaceAll("\\s", "");
        int sum = 0;
        for (int i = 0; i < number.length() && number.matches("\\d{12,19}"); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        if (!number.matches("\\d{12,19}") || sum % 10 != 0) throw new Fail(400, "Numero di carta non valido");
        if (str(b, "CVV") == null || !str(b, "CVV").matches("\\d{3,4}")) throw new Fail(400, "CVV non valido");
        card.month = (int) num(b, "ExpirationMonth");
        card.year = (int) num(b, "ExpirationYear");
        if (card.year > 0 && card.year < 100) card.year += 2000;
        if (card.month < 1 || card.month > 12 || card.year < 2000 || YearMonth.of(card.year, card.month).isBefore(YearMonth.now()))
            throw new Fail(400, "Data di scadenza non valida");
        try {
            StringBuilder h = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(number.getBytes(StandardCharsets.UTF_8))) h.append(String.format("%02x", x));
            card.hash = h.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return number;
    }

    private JsonElement listCards(JsonObject b) {
        JsonArray a = new JsonArray();
        for (Card card : backend.session(b).cards) {
            JsonObject o = obj("PrgCard", card.prg);
            o.addProperty("DefaultCard", card.isDefault);
            o.addProperty("TipoCarta", card.network);
            o.addProperty("NumFinaleCarta", card.last4);
            o.addProperty("HolderName", card.holder);
            o.addProperty("ExpirationMonth", card.month);
            o.addProperty("ExpirationYear", card.year);
            o.addProperty("Scadenza", String.format("%02d/%d", card.month, card.year));
            a.add(o);
        }
        return Backend.list(a);
    }

    /** Activation: the card's details entered again; answers its PrgCard and the card data the app keeps. */
    private JsonElement activeCard(JsonObject b) {
        Backend.User u = backend.session(b);
        Card given = new Card();
        checkCard(b, given);
        Card card = u.cards.stream().filter(x -> x.hash.equals(given.hash)).findFirst()
                .orElseThrow(() -> new Fail(404, "Carta non trovata"));
        if (card.month != given.month || card.year != given.year) throw new Fail(400, "I dati della carta non corrispondono");
        card.data = Backend.token();
        JsonObject o = obj("PrgCard", card.prg);
        o.addProperty("Data", card.data);
        return o;
    }

    private Card card(Backend.User u, int prg) {
        return u.cards.stream().filter(x -> x.prg == prg).findFirst().orElseThrow(() -> new Fail(404, "Carta non trovata"));
    }

    // ---- payment tokens and the till

    private JsonElement paymentToken(JsonObject b) {
        PayToken t = new PayToken();
        t.user = backend.session(b);
        t.type = str(b, "PaymentType");
        if (!"M".equals(t.type) && !"C".equals(t.type)) throw new Fail(400, "PaymentType non valido");
        t.accumulo = !b.has("Accumulo") || Backend.bool(b, "Accumulo");
        t.expires = System.currentTimeMillis() + (long) param(505, 60) * 1000;
        String token = Backend.token();
        tokens.put(token, t);
        return obj("Value", token);
    }

    /**
     * What a merchant's till does with the QR code it reads: the payment token, followed for card
     * payments by "|PrgCard|". It spends the user's credits if the token asks to (Accumulo false),
     * gives the credits of the merchant's promos and makes the transaction.
     */
    JsonObject redeem(String qr, int prgAzienda, double amount) {
        if (qr == null || qr.startsWith("OFF|")) throw new Fail(400, "QR code non valido (quelli offline non sono gestiti)");
        String[] parts = qr.split("\\|");
        PayToken t = tokens.get(parts[0]);
        if (t == null || !backend.users.contains(t.user)) throw new Fail(404, "Token di pagamento sconosciuto");
        if (t.used) throw new Fail(409, "Token di pagamento gia' usato");
        if (t.expires < System.currentTimeMillis()) throw new Fail(410, "Token di pagamento scaduto");
        JsonObject merchant = backend.merchant(prgAzienda);
        if (merchant == null) throw new Fail(404, "Negozio non trovato");
        if (!(amount > 0)) throw new Fail(400, "Importo non valido");
        Backend.User u = t.user;
        amount = r2(amount);
        if (t.type.equals("C")) {
            if (parts.length < 2 || !parts[1].matches("\\d+")) throw new Fail(400, "Carta mancante nel QR code");
            Card card = card(u, Integer.parseInt(parts[1]));
            if (!merchant.get("BlnEnableCC").getAsBoolean()) throw new Fail(409, "Il negozio non accetta carte");
            if (YearMonth.of(card.year, card.month).isBefore(YearMonth.now())) throw new Fail(409, "Carta scaduta");
        }
        double spent = t.accumulo ? 0 : spend(u, prgAzienda, amount);
        double paid = r2(amount - spent);
        boolean first = u.transactions.stream().noneMatch(tx -> tx.get("PrgAzienda").getAsInt() == prgAzienda);

        JsonObject tx = obj("PrgTransazione", ++ids);
        Map<String, Double> earned = new HashMap<>();
        int mainPromo = 0;
        LocalDateTime now = LocalDateTime.now();
        for (JsonElement e : backend.seed.getAsJsonArray("promos")) {
            JsonObject p = e.getAsJsonObject();
            int id = p.get("PrgPromo").getAsInt(), max = (int) num(p, "ValMaxNumberOfUser");
            Set<Integer> got = promoUsers.computeIfAbsent(id, k -> new HashSet<>());
            String day = id + "/" + u.id + "/" + now.toLocalDate();
            if (p.get("PrgAzienda").getAsInt() != prgAzienda || !activeAt(p, now) || paid < num(p, "ValAcquistoMinimo")
                    || max > 0 && got.size() >= max && !got.contains(u.id) || Backend.bool(p, "BlnOneOnlyADay") && promoDays.contains(day))
                continue;
            double gift = paid * num(p, "ValPercCreditsGift") / 100 + num(p, "ValQuantitaCreditsGift"), quantity = num(p, "ValQuantitaCreditsGift");
            String kind;
            switch (p.get("PrgPromoType").getAsInt()) {
                case 1: case 3: kind = "ValCreditiBase"; break;
                case 2: // punchcard: the gift at every ValNumberMinTransaction-th purchase
                    long n = u.transactions.stream().filter(x -> x.get("PrgAzienda").getAsInt() == prgAzienda
                            && x.get("Pagato").getAsDouble() >= num(p, "ValAcquistoMinimo")
                            && x.get("DatDataTransazione").getAsString().compareTo(str(p, "DatDataDa")) >= 0).count() + 1;
                    kind = num(p, "ValNumberMinTransaction") > 0 && n % (long) num(p, "ValNumberMinTransaction") == 0 ? "ValCreditiFedelta" : null;
                    gift = quantity;
                    break;
                case 4: // the birthday gift
                    String birth = str(u.p, "BirthDate");
                    kind = birth != null && birth.length() >= 10 && birth.substring(5, 10).equals(now.toLocalDate().toString().substring(5)) ? "ValCreditiCompleanno" : null;
                    break;
                case 5: kind = first ? "ValCreditiFirstVisit" : null; break;
                case 6: // threshold bonus, a promo plus: the gift when the spending since the promo's start reaches ValSogliaSpesaMinima
                    double before = spentSince(u, p);
                    kind = before < num(p, "ValSogliaSpesaMinima") && before + paid >= num(p, "ValSogliaSpesaMinima") ? "ValCreditiPlus" : null;
                    gift = quantity;
                    break;
                default: kind = null;
            }
            if (kind == null || gift <= 0) continue;
            earned.merge(kind, gift, Double::sum);
            got.add(u.id);
            promoDays.add(day);
            if (mainPromo == 0) mainPromo = id;
        }
        double total = r2(earned.values().stream().mapToDouble(Double::doubleValue).sum());

        tx.addProperty("PrgAzienda", prgAzienda);
        tx.addProperty("DesRagSoc", str(merchant, "DesRagSoc"));
        tx.addProperty("PrgContatto", u.id);
        tx.addProperty("DatDataTransazione", now.format(Backend.ISO_MS));
        tx.addProperty("Crediti", total);
        tx.addProperty("SpesaTot", amount);
        tx.addProperty("TotaleConto", amount);
        tx.addProperty("Pagato", paid);
        tx.addProperty("ValCreditiSpesi", spent);
        for (String k : new String[] {"ValCreditiBase", "ValCreditiPlus", "ValCreditiSaldi", "ValCreditiCompleanno", "ValCreditiFedelta", "ValCreditiFirstVisit", "ValCreditiTelvevia"})
            tx.addProperty(k, r2(earned.getOrDefault(k, 0.0)));
        tx.addProperty("ValCreditiGuadagnati", total);
        tx.addProperty("FlgPaymentType", t.type);
        tx.addProperty("BlnPrimaTransazioneMerchant", first);
        if (total > 0) credit(u, "earned", total, mainPromo, 0, "", backend.setting("creditValidityDays"), false);
        u.transactions.add(0, tx);
        u.changed = System.currentTimeMillis();
        t.used = true;
        return tx;
    }

    /** Spends the credits usable at this merchant, earliest expiry first: all of them from the threshold (parameter 503) up, else only those spendable at once. */
    private double spend(Backend.User u, int prgAzienda, double amount) {
        List<Credit> usable = new ArrayList<>();
        for (Credit c : valid(u))
            if (c.merchants.isEmpty() || (',' + c.merchants + ',').contains(',' + String.valueOf(prgAzienda) + ',')) usable.add(c);
        if (usable.stream().mapToDouble(c -> c.amount).sum() < param(503, 3)) usable.removeIf(c -> !c.immediate);
        usable.sort(Comparator.comparing(c -> c.expires));
        double spent = 0;
        for (Credit c : usable) {
            double take = Math.min(c.amount, amount - spent);
            c.amount = r2(c.amount - take);
            spent = r2(spent + take);
        }
        u.credits.removeIf(c -> c.amount <= 0);
        return spent;
    }

    private static boolean activeAt(JsonObject p, LocalDateTime now) {
        LocalTime time = now.toLocalTime().withNano(0);
        return now.format(ISO).compareTo(str(p, "DatDataDa")) >= 0 && now.format(ISO).compareTo(str(p, "DatDataA")) <= 0
                && Backend.bool(p, DAYS[now.getDayOfWeek().getValue() - 1])
                && !time.isBefore(LocalTime.parse(str(p, "SlotOrarioDa"))) && !time.isAfter(LocalTime.parse(str(p, "SlotOrarioA")));
    }

    /** What the user paid at the promo's merchant since the promo started. */
    double spentSince(Backend.User u, JsonObject promo) {
        return r2(u.transactions.stream().filter(tx -> tx.get("PrgAzienda").getAsInt() == promo.get("PrgAzienda").getAsInt()
                && tx.get("DatDataTransazione").getAsString().compareTo(str(promo, "DatDataDa")) >= 0)
                .mapToDouble(tx -> tx.get("Pagato").getAsDouble()).sum());
    }

    private JsonObject transaction(Backend.User u, int id) {
        return u.transactions.stream().filter(tx -> tx.get("PrgTransazione").getAsInt() == id).findFirst().orElse(null);
    }

    private JsonElement mark(JsonObject b, String field) {
        JsonObject tx = transaction(backend.session(b), (int) num(b, "TransactionID"));
        if (tx == null) throw new Fail(404, "Transazione non trovata");
        tx.add(field, b.get(field));
        return new JsonObject();
    }

    // ---- credits and balance

    private JsonElement balance(JsonObject b) {
        Backend.User u = backend.session(b);
        JsonArray list = new JsonArray();
        double balance = 0, bonus = 0, immediatePush = 0;
        for (Credit c : valid(u)) {
            balance += c.amount;
            if (c.kind.equals("bonus")) bonus += c.amount;
            if (c.kind.equals("push") && c.immediate) immediatePush += c.amount;
            JsonObject o = obj("PrgPromoBase", c.promo);
            o.addProperty("Credit", c.amount);
            o.addProperty("DatScadenzaCrediti", c.expires.toString());
            o.addProperty("DatCreditiDare", c.given);
            o.addProperty("PrgPush", c.push);
            o.addProperty("PrgAziendeList", c.merchants);
            list.add(o);
        }
        JsonObject o = obj("Balance", r2(balance));
        o.addProperty("NoTransactions", u.transactions.size());
        o.addProperty("CreditGuadagnati", r2(u.transactions.stream().mapToDouble(tx -> tx.get("ValCreditiGuadagnati").getAsDouble()).sum()));
        o.addProperty("BonusEntrata", r2(bonus));
        o.addProperty("CreditiPushSpendibiliSubito", r2(immediatePush));
        o.add("CreditList", list);
        return o;
    }

    /** The user's credits not yet expired, earliest expiry first; expired ones are dropped. */
    private List<Credit> valid(Backend.User u) {
        u.credits.removeIf(c -> c.expires.isBefore(LocalDate.now()));
        u.credits.sort(Comparator.comparing(c -> c.expires));
        return u.credits;
    }

    private void credit(Backend.User u, String kind, double amount, int promo, int push, String merchants, long days, boolean immediate) {
        Credit c = new Credit();
        c.kind = kind;
        c.amount = r2(amount);
        c.promo = promo;
        c.push = push;
        c.merchants = merchants;
        c.immediate = immediate;
        c.given = LocalDateTime.now().format(ISO);
        c.expires = LocalDate.now().plusDays(days);
        u.credits.add(c);
    }

    void welcome(Backend.User u) {
        long bonus = backend.setting("welcomeBonus");
        if (bonus > 0) credit(u, "bonus", bonus, 0, 0, "", backend.setting("creditValidityDays"), true);
    }

    /** Credits the inviter of a friend who has just joined (parameter 508); gives the amount. */
    double inviteCredits(Backend.User inviter) {
        double amount = param(508, 0);
        if (amount > 0) credit(inviter, "invite", amount, 0, 0, "", backend.setting("creditValidityDays"), false);
        return amount;
    }

    void pushGift(Backend.User u, JsonObject push) {
        double amount = num(push, "NumCreditiInRegalo");
        long days = (long) num(push, "NumGgValiditaCrediti");
        int merchant = (int) num(push, "PrgAzienda");
        if (amount > 0) credit(u, "push", amount, 0, push.get("PrgPush").getAsInt(), merchant > 0 ? String.valueOf(merchant) : "",
                days > 0 ? days : backend.setting("creditValidityDays"), Backend.bool(push, "BlnCreditiSpendibiliSubito"));
    }

    void forget(Backend.User u) {
        tokens.values().removeIf(t -> t.user == u);
    }

    private double param(int id, double fallback) {
        for (JsonElement e : backend.seed.getAsJsonArray("parameters"))
            if (e.getAsJsonObject().get("PrgSysParametro").getAsInt() == id) return num(e.getAsJsonObject(), "ValueSysParametro");
        return fallback;
    }

    static double r2(double x) {
        return Math.round(x * 100) / 100.0;
    }
}
