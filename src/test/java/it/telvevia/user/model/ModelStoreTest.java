/*
 * Stores ActiveAndroid model rows in the Robolectric database and reads them back with Select and
 * Delete queries. The tests cover ordering, updates, transaction rollback, filtered deletes, and
 * the Promo converters between text fields and Joda times. replaceMessages is the shared helper:
 * it empties the Message table and saves the given rows inside one committed transaction.
 */
package it.telvevia.user.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rows stored and read back the way APITelvevia and the screens do it.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelStoreTest {

    /**
     * Builds an unsaved message. Its subject is derived from the id, so rows can be told apart
     * after they are read back.
     */
    private static Message message(int id, int parent, String created, boolean read) {
        Message message = new Message();
        message.setPrgMessaggio(id);
        message.setPrgParent(parent);
        message.setDatCreaz(created);
        message.setDesOggetto("Oggetto " + id);
        message.setBlnRead(read);
        return message;
    }

    private static void replaceMessages(Message... messages) {
        ActiveAndroid.beginTransaction();
        try {
            // The delete and the saves share one transaction, so readers see either the old rows
            // or all of the new ones.
            new Delete().from(Message.class).execute();
            for (Message message : messages) {
                message.save();
            }
            // Marking success before endTransaction is what commits. Without it, endTransaction
            // rolls everything back, as the rollback test shows.
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    @Test
    public void messagesSavedInATransactionAreReadBackByTheScreensQueries() {
        replaceMessages(message(1, 0, "2026-01-01T10:00:00", false),
                message(2, 0, "2026-02-01T10:00:00", true),
                message(3, 1, "2026-01-02T10:00:00", false));

        // Top-level threads have PrgParent 0. The creation dates are ISO text, so a descending
        // string sort puts the later message 2 first.
        List<Message> threads = new Select().from(Message.class).where("PrgParent = 0").orderBy("DatCreaz DESC").execute();
        assertEquals(2, threads.size());
        assertEquals(Integer.valueOf(2), threads.get(0).getPrgMessaggio());
        assertTrue(threads.get(0).isBlnRead());
        assertEquals("Oggetto 1", threads.get(1).getDesOggetto());

        // Message 3 is the only reply to message 1.
        Message reply = new Select().from(Message.class).where("PrgParent = ?", 1).executeSingle();
        assertEquals(Integer.valueOf(3), reply.getPrgMessaggio());

        reply.setBlnRead(true);
        // Saving an already stored model updates its row, so the row count stays at three.
        reply.save();
        assertTrue(new Select().from(Message.class).where("PrgMessaggio = ?", 3).executeSingle().isBlnRead());
        assertEquals(3, new Select().from(Message.class).execute().size());
    }

    @Test
    public void aTransactionLeftWithoutSuccessKeepsTheOldRows() {
        replaceMessages(message(1, 0, "2026-01-01T10:00:00", false));

        ActiveAndroid.beginTransaction();
        try {
            // A delete and an insert inside a transaction that is never marked successful.
            new Delete().from(Message.class).execute();
            message(9, 0, "2026-03-01T10:00:00", false).save();
        } finally {
            ActiveAndroid.endTransaction();
        }

        // endTransaction rolled both back, so only message 1 remains.
        List<Message> kept = new Select().from(Message.class).execute();
        assertEquals(1, kept.size());
        assertEquals(Integer.valueOf(1), kept.get(0).getPrgMessaggio());
    }

    @Test
    public void aPromosSlotsAndDatesSetFromTimesAreReadBackAndAPromoWithoutMerchantHasNone() {
        Promo promo = new Promo();
        // Slots are set once from hour and minute ints and once from LocalTime, and each form
        // reads back as LocalTime. Dates go in as DateTime and come back equal.
        promo.setSlotOrarioDa(12, 0);
        promo.setSlotOrarioA(new LocalTime(15, 30));
        DateTime from = new DateTime(2026, 5, 1, 0, 0);
        promo.setDatDataDa(from);
        promo.setDatDataA(from.plusDays(30));
        promo.setPrgAzienda(99);

        assertEquals(new LocalTime(12, 0), promo.getSlotLocalTimeDa());
        assertEquals(new LocalTime(15, 30), promo.getSlotLocalTimeA());
        promo.setSlotOrarioDa(new LocalTime(9, 0));
        promo.setSlotOrarioA(18, 0);
        assertEquals(new LocalTime(9, 0), promo.getSlotLocalTimeDa());
        assertEquals(new LocalTime(18, 0), promo.getSlotLocalTimeA());
        assertEquals(from, promo.getDatetimeDataDa());
        assertEquals(from.plusDays(30), promo.getDatetimeDataA());
        // Only the merchant id 99 is set and no merchant row is stored, so getAzienda gives null.
        assertNull(promo.getAzienda());
    }

    @Test
    public void deleteWithArgumentsRemovesOnlyMatchingRows() {
        CreditCardData first = new CreditCardData();
        first.setPrgCard(10);
        first.save();
        CreditCardData second = new CreditCardData();
        second.setPrgCard(11);
        second.save();

        // The ? placeholder takes 10 as its argument. Card 11 must survive the delete.
        new Delete().from(CreditCardData.class).where("PrgCard = ?", 10).execute();

        assertNull(new Select().from(CreditCardData.class).where("PrgCard = ?", 10).executeSingle());
        assertFalse(new Select().from(CreditCardData.class).where("PrgCard = 11").execute().isEmpty());
    }
}
